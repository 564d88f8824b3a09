/*
 * Lists the four fixed payment type codes and maps each code to a readable label.
 */
package com.norvorix.feature.expenses.data

object PaymentTypes {
    val ALL = listOf("out_of_pocket", "company_card", "company_paid", "cash_advance")

    /**
     * Any code not in the list is returned unchanged as its own label.
     */
    fun label(p: String): String = when (p) {
        "out_of_pocket" -> "Out of pocket"
        "company_card" -> "Company card"
        "company_paid" -> "Company paid"
        "cash_advance" -> "Cash advance"
        else -> p
    }
}
