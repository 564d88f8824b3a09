/*
 * Forwards an entry's input for a report to the backend's addEntry and returns the saved entry.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.EntryInput
import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.SavedEntry

internal suspend fun ExpenseBackend.addEntry(reportId: String, body: EntryInput): SavedEntry = addEntry(reportId, body)
