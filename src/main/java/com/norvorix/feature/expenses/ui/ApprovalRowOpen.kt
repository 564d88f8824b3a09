/*
 * A no-argument callback that navigates to the approval report route built from the row's report
 * id.
 */
package com.norvorix.feature.expenses.ui

import androidx.navigation.NavHostController
import com.norvorix.feature.expenses.data.InboxRow

internal class ApprovalRowOpen(private val nav: NavHostController, private val row: InboxRow) :
    () -> Unit {
    override fun invoke() {
        nav.navigate(XRoutes.approvalReport(row.reportId))
    }
}
