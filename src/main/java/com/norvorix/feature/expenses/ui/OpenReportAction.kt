package com.norvorix.feature.expenses.ui

import androidx.navigation.NavHostController
import com.norvorix.feature.expenses.data.ReportRow

/**
 * Navigates to the detail route of the tapped report row.
 */
internal class OpenReportAction(private val nav: NavHostController, private val row: ReportRow) :
    () -> Unit {
    override fun invoke() {
        // The route is built from the row's id alone; other row fields are not passed.
        nav.navigate(XRoutes.report(row.id))
    }
}
