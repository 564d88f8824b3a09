/*
 * Updates one entry within a report, addressed by both ids, and returns the SavedEntry.
 */
package com.norvorix.feature.expenses.data

internal suspend fun callUpdateEntry(api: ExpenseApi, reportId: String, entryId: String, body: EntryInput): SavedEntry =
    api.updateEntry(reportId, entryId, body)
