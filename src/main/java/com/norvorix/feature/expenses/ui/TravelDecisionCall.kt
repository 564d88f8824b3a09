package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.TravelInboxRow

/** Finance decision on a travel row, routed by the row's type and id. */
internal suspend fun ExpenseBackend.travelDecisionCall(t: TravelInboxRow, v: String, comment: String?) =
    financeDecideTravel(t.type, t.id, v, comment.orEmpty())
