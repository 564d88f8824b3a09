package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Root model holding the user's cards and their transactions.
 */
@Serializable
data class MyCards(
    val cards: List<MyCard> = emptyList(),
    val transactions: List<CardTxn> = emptyList()
)
