/*
 * Holds a serializable policy whose defaults fill any omitted fields, plus one derived selfie
 * flag.
 */
package com.norvorix.core.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AppPolicy(
    val shiftStart: String = "09:30",
    val shiftEnd: String = "18:30",
    val graceMinutes: Int = 15,
    val weeklyOffs: List<Int> = listOf(0),
    val checks: Checks = Checks(),
    val maxAccuracyM: Int = 200,
    val selfieRequired: Boolean? = null
) {
    /**
     * A non-null selfieRequired overrides checks.selfie, so false yields false whatever checks
     * says; null falls back to checks.selfie.
     */
    val needsSelfie: Boolean get() = selfieRequired ?: checks.selfie
}
