/*
 * Maps the all flag to "1" when true and to null otherwise for the cards call.
 */
package com.norvorix.feature.expenses.data

suspend fun ExpenseApi.callCards(all: Boolean): MyCards =
    cards(if (all) "1" else null)
