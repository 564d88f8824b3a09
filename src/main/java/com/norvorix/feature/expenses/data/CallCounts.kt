/*
 * Returns the API's counts unchanged, as a map from string keys to integers.
 */
package com.norvorix.feature.expenses.data

suspend fun ExpenseApi.callCounts(): Map<String, Int> = counts()
