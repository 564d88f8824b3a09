/*
 * Builds navigation route strings for the expense screens: fixed routes are constants, and routes
 * carrying ids are functions that URL-encode each id into a path segment or query value. Optional
 * ids default to null and become empty query values, so those query keys are always present.
 */
package com.norvorix.feature.expenses.ui

import java.net.URLEncoder

/** Route names for the expense screens, namespaced under `x/`. */
object XRoutes {
  const val HOME    = "x/home"
  const val INBOX   = "x/inbox"
  const val REPORTS = "x/reports"
  const val ADVANCES = "x/advances"
  const val TRAVEL  = "x/travel"
  const val CARDS   = "x/cards"
  const val MORE    = "x/more"

  // Claimant
  const val REPORT_NEW = "x/report-new"
  const val ADVANCE_NEW = "x/advance-new"
  const val TRAVEL_NEW = "x/travel-new"
  fun report(id: String) = "x/report/${enc(id)}"
  fun reportEdit(id: String) = "x/report-edit/${enc(id)}"
  /**
   * For example, entry("r 1") yields "x/entry/r%201?entryId=&receipt=" because enc turns the space
   * into %20 and the null ids become empty strings.
   */
  fun entry(reportId: String, entryId: String? = null, receipt: String? = null): String =
    "x/entry/${enc(reportId)}?entryId=${enc(entryId.orEmpty())}&receipt=${enc(receipt.orEmpty())}"
  /**
   * mode goes in unencoded, so callers must pass a query-safe value.
   */
  fun capture(mode: String) = "x/capture?mode=$mode"
  fun mileage(reportId: String, entryId: String? = null, tripId: String? = null): String =
    "x/mileage/${enc(reportId)}?entryId=${enc(entryId.orEmpty())}&tripId=${enc(tripId.orEmpty())}"
  fun perDiem(reportId: String, entryId: String? = null): String =
    "x/perdiem/${enc(reportId)}?entryId=${enc(entryId.orEmpty())}"

  /** URL-encodes a route part, writing spaces as "%20" instead of "+". */
  private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
  fun travel(id: String) = "x/travel/${enc(id)}"
  fun advance(id: String) = "x/advance/${enc(id)}"

  // Approvals
  const val APPROVALS = "x/approvals"
  fun approvalReport(id: String) = "x/approval-report/${enc(id)}"
  /**
   * type is placed in the path unencoded, unlike id.
   */
  fun approvalTravel(type: String, id: String) = "x/approval/$type/${enc(id)}"

  // Finance
  const val FINANCE = "x/finance"
  const val TRIP = "x/trip"
  fun financeReport(id: String) = "x/finance/${enc(id)}"

  // Shared
  fun receipt(id: String, finance: Boolean) = "x/receipt/${enc(id)}?finance=$finance"
  fun pickReport(purpose: String, ref: String) = "x/pick-report?purpose=$purpose&ref=${enc(ref)}"
}
