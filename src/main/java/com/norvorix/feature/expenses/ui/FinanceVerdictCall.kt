package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend

/** Finance decline of report [id] with verdict [v]; a missing comment is sent as empty. */
internal suspend fun ExpenseBackend.financeVerdictCall(id: String, v: String, comment: String?) =
    financeDecline(id, v, comment.orEmpty())
