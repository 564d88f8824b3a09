/*
 * Delegates straight to financeTravelQueue with no arguments and returns its travel inbox rows
 * unchanged.
 */
package com.norvorix.feature.expenses.data

internal suspend fun ExpenseApi.financeTravelQueueCall(): List<TravelInboxRow> = financeTravelQueue()
