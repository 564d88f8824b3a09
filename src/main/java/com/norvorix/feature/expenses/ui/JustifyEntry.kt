package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend

/** Saves the justification [text] for an entry of a report. */
internal suspend fun ExpenseBackend.justifyEntry(id: String, entryId: String, text: String) {
    // The entry is addressed within report id, and any result is discarded.
    justify(id, entryId, text)
}
