/*
 * Serializable pair of balances; either field missing from decoded data becomes zero.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class AdvanceBalance(val outstanding: Long = 0, val recoveryDue: Long = 0)
