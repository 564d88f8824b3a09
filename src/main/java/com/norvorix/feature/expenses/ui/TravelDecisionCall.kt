package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.TravelInboxRow

/** Finance decision on a travel row, routed by the row's type and id. */
internal suspend fun ExpenseBackend.travelDecisionCall(row: TravelInboxRow, verdict: String, comment: String?) =
    financeDecideTravel(row.type, row.id, verdict, comment.orEmpty())
