/*
 * Registers each expense route with its screen, picks a route for expense push notifications and
 * gives a top-bar title for a route pattern. Optional query arguments are declared with an
 * empty-string default and read through arg, which turns empty into null, so screens see null for
 * any id not supplied. Path arguments are read with !!, and titles are matched in order, so exact
 * routes are tested before prefixes that would also match them.
 */
package com.norvorix.feature.expenses.ui

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.norvorix.core.push.PushTarget

/** An argument as given; an empty query value (XRoutes writes missing ids that way) is null. */
private fun NavBackStackEntry.arg(name: String): String? =
    arguments?.getString(name)?.takeIf { it.isNotEmpty() }

/**
 * The empty default lets a route match when the query value is absent; arg then reports it as
 * null.
 */
private fun optional(name: String) = navArgument(name) { type = NavType.StringType; defaultValue = "" }

/** Every expense route ([XRoutes]) and its screen. */
fun NavGraphBuilder.expenseGraph(nav: NavHostController) {
    composable(XRoutes.HOME) { ExpensesHomeScreen(nav) }
    composable(XRoutes.INBOX) { InboxScreen(nav) }
    composable(XRoutes.REPORTS) { ReportsScreen(nav) }
    composable(XRoutes.ADVANCES) { AdvancesScreen(nav) }
    composable(XRoutes.ADVANCE_NEW) { AdvanceFormScreen(nav) }
    // {id} is a path segment, so a match carries it, and the !! relies on it being non-empty.
    composable("x/advance/{id}") { AdvanceScreen(nav, it.arg("id")!!) }
    composable(XRoutes.TRAVEL) { TravelListScreen(nav) }
    composable(XRoutes.TRAVEL_NEW) { TravelFormScreen(nav) }
    composable("x/travel/{id}") { TravelScreen(nav, it.arg("id")!!) }
    composable(XRoutes.CARDS) { CardsScreen(nav) }
    composable(XRoutes.MORE) { MoreScreen(nav) }
    // The same form screen serves a new report (null id) and an edit.
    composable(XRoutes.REPORT_NEW) { ReportFormScreen(nav, null) }
    composable("x/report-edit/{id}") { ReportFormScreen(nav, it.arg("id")) }
    composable("x/report/{id}") { ReportScreen(nav, it.arg("id")!!) }
    // entryId and receipt are both optional, so this one route covers new entries, edits and a
    // receipt handed in.
    composable("x/entry/{reportId}?entryId={entryId}&receipt={receipt}", listOf(optional("entryId"), optional("receipt"))) {
        EntryScreen(nav, it.arg("reportId")!!, it.arg("entryId"), it.arg("receipt"))
    }
    // A capture with no mode, or an empty one, runs as "quick".
    composable("x/capture?mode={mode}", listOf(optional("mode"))) { CaptureScreen(nav, it.arg("mode") ?: "quick") }
    composable("x/mileage/{reportId}?entryId={entryId}&tripId={tripId}", listOf(optional("entryId"), optional("tripId"))) {
        MileageScreen(nav, it.arg("reportId")!!, it.arg("entryId"), it.arg("tripId"))
    }
    composable("x/perdiem/{reportId}?entryId={entryId}", listOf(optional("entryId"))) {
        PerDiemScreen(nav, it.arg("reportId")!!, it.arg("entryId"))
    }
    composable(XRoutes.APPROVALS) { ApprovalsScreen(nav) }
    composable("x/approval-report/{id}") { ApprovalReportScreen(nav, it.arg("id")!!) }
    composable("x/approval/{type}/{id}") { ApprovalTravelScreen(nav, it.arg("type")!!, it.arg("id")!!) }
    composable(XRoutes.FINANCE) { FinanceScreen(nav) }
    composable("x/finance/{id}") { FinanceReportScreen(nav, it.arg("id")!!) }
    composable(XRoutes.TRIP) { TripScreen(nav) }
    composable("x/receipt/{id}?finance={finance}", listOf(optional("finance"))) {
        // Finance mode is on only for the exact text "true"; anything else, including absent, is
        // off.
        ReceiptScreen(it.arg("id")!!, it.arg("finance") == "true")
    }
    composable("x/pick-report?purpose={purpose}&ref={ref}", listOf(optional("purpose"), optional("ref"))) {
        // A missing purpose or ref reaches the picker as an empty string, not null.
        PickReportScreen(nav, it.arg("purpose").orEmpty(), it.arg("ref").orEmpty())
    }
}

/** Where an expense push opens; null for any other push. */
fun expenseRouteForPush(target: PushTarget): String? {
    // A blank id counts as missing, so each push type falls back to its list screen.
    val id = target.id?.takeIf { it.isNotBlank() }
    return when (target.type) {
        "expense_update" -> id?.let(XRoutes::report) ?: XRoutes.REPORTS
        "expense_approval" -> when {
            // Approval pushes without an id open the approvals list.
            id == null -> XRoutes.APPROVALS
            // Only kinds "travel" and "advance" go to the travel approval screen with the kind as
            // its type; any other kind, null included, opens the report approval.
            target.kind == "travel" || target.kind == "advance" -> XRoutes.approvalTravel(target.kind, id)
            else -> XRoutes.approvalReport(id)
        }
        "expense_processing" -> id?.let(XRoutes::financeReport) ?: XRoutes.FINANCE
        else -> null
    }
}

/** The top bar's title for an expense route pattern; null outside the expenses. */
fun expenseTitle(route: String): String? = when {
    // Exact constants are tested before prefixes; e.g. "x/approval-report/{id}" falls through to
    // the "x/approval" prefix and gets "Approval", and an unmatched "x/" route gets "Expenses".
    !route.startsWith("x/") -> null
    route == XRoutes.HOME -> "Expenses"
    route == XRoutes.INBOX -> "Captured receipts"
    route == XRoutes.REPORTS -> "Expense reports"
    route == XRoutes.ADVANCES -> "Cash advances"
    route == XRoutes.ADVANCE_NEW -> "Request an advance"
    route.startsWith("x/advance/") -> "Cash advance"
    route == XRoutes.TRAVEL -> "Travel requests"
    route == XRoutes.TRAVEL_NEW -> "New travel request"
    route.startsWith("x/travel/") -> "Travel request"
    route == XRoutes.CARDS -> "Card transactions"
    route == XRoutes.MORE -> "More"
    route == XRoutes.REPORT_NEW -> "New report"
    route.startsWith("x/report-edit") -> "Edit report"
    route.startsWith("x/report/") -> "Expense report"
    route.startsWith("x/entry") -> "Expense"
    route.startsWith("x/capture") -> "Capture receipt"
    route.startsWith("x/mileage") -> "Mileage"
    route.startsWith("x/perdiem") -> "Per diem"
    route == XRoutes.APPROVALS -> "Approvals"
    route.startsWith("x/approval") -> "Approval"
    route == XRoutes.FINANCE -> "Finance"
    route.startsWith("x/finance/") -> "Finance review"
    route == XRoutes.TRIP -> "GPS trip"
    route.startsWith("x/receipt") -> "Receipt"
    route.startsWith("x/pick-report") -> "Choose a report"
    else -> "Expenses"
}
