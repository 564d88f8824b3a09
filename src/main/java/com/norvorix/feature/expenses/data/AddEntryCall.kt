/*
 * Captures reportId and the entry body; the returned lambda runs addEntry against whichever
 * ExpenseApi it receives.
 */
package com.norvorix.feature.expenses.data

private fun addEntryCall(reportId: String, body: EntryInput): suspend (ExpenseApi) -> SavedEntry =
    { it.addEntry(reportId, body) }
