/*
 * Saves new input over an existing report entry through the backend.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.EntryInput
import com.norvorix.feature.expenses.data.EntryRow
import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.SavedEntry

/**
 * Only existing.id is passed on; the row's other fields are not read here.
 */
internal suspend fun ExpenseBackend.updateEntry(reportId: String, existing: EntryRow, body: EntryInput): SavedEntry = updateEntry(reportId, existing.id, body)
