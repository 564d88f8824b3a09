/*
 * Wraps the entry id and justification in a JustificationInput and calls justify for the report.
 */
package com.norvorix.feature.expenses.data

internal suspend fun ExpenseApi.justifyCall(reportId: String, entryId: String, justification: String) =
    justify(reportId, JustificationInput(entryId, justification))
