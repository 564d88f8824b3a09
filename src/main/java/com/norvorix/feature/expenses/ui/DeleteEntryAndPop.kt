/*
 * Deletes an existing entry from a report through the module's repository, then leaves the current
 * screen.
 */
package com.norvorix.feature.expenses.ui

import androidx.navigation.NavHostController
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.EntryRow

internal suspend fun deleteEntryAndPop(module: ExpenseModule, nav: NavHostController, reportId: String, existing: EntryRow) {
    // If this call throws, popBackStack below is not reached and the screen stays open.
    module.repo.call { deleteEntry(reportId, existing.id) }
    nav.popBackStack()
}
