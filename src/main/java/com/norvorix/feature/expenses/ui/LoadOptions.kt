/*
 * Suspends to fetch the allowance options that the backend offers.
 */
package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.data.ExpenseBackend

internal suspend fun loadOptions(backend: ExpenseBackend) = backend.allowanceOptions()
