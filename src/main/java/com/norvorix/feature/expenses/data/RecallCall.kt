/*
 * Delegates recalling the given report straight to recall and returns whatever it returns.
 */
package com.norvorix.feature.expenses.data

internal suspend fun ExpenseApi.recallCall(reportId: String) = recall(reportId)
