package com.norvorix.feature.expenses.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Editable estimate line: category, amount and quantity, each held as
 *  observable Compose state. */
internal class EstimateDraft(
    category: String, amount: String, quantity: String,
) {
    var category by mutableStateOf(category)
    /**
     * The amount is kept as raw text, so partly typed input stays exactly as entered.
     */
    var amount by mutableStateOf(amount)
    var quantity by mutableStateOf(quantity)
}
