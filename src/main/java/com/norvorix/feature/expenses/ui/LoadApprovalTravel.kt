/*
 * Fetches travel approval detail for a type and id directly from the backend, with no error
 * handling.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.TravelApprovalDetail

internal suspend fun loadApprovalTravel(backend: ExpenseBackend, type: String, id: String): TravelApprovalDetail = backend.travelApproval(type, id)
