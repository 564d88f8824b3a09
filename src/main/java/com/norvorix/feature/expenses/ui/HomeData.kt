/*
 * Bundles recent report rows, an approval count and string-keyed counts.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ReportRow

/**
 * Every field may be null, so readers must handle each one missing.
 */
internal data class HomeData(
    val recent: List<ReportRow>?,
    val approvals: Int?,
    val counts: Map<String, Int>?,
)
