/*
 * Fetches the expense configuration by delegating straight to the API's config call.
 */
package com.norvorix.feature.expenses.data

suspend fun ExpenseApi.callConfig(): ExpenseConfig = config()
