/*
 * Serializable holder of three Long amounts; any field missing from the input decodes as zero.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Totals(val gross: Long = 0, val deductions: Long = 0, val netPay: Long = 0)
