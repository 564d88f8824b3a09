/*
 * Fetches the expense configuration by delegating straight to lookups, with no transformation.
 */
package com.norvorix.feature.expenses.data

internal suspend fun ExpenseApi.lookupsCall(): ExpenseConfig = lookups()
