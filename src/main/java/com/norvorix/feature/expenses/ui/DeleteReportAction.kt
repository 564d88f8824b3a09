package com.norvorix.feature.expenses.ui

import androidx.navigation.NavHostController
import com.norvorix.feature.expenses.ExpenseModule

/**
 * Deletes the report and then pops the back stack.
 */
internal class DeleteReportAction(
    private val x: ExpenseModule,
    private val nav: NavHostController,
    private val id: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        x.repo.call(DeleteReportCall(id))
        // Runs only after the delete returns; a thrown delete skips navigation.
        nav.popBackStack()
    }
}
