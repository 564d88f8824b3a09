package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend

/** Finance decline of report [id] with [verdict]; a missing comment is sent as empty. */
internal suspend fun ExpenseBackend.financeVerdictCall(id: String, verdict: String, comment: String?) =
    financeDecline(id, verdict, comment.orEmpty())
