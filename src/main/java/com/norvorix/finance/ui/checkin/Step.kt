package com.norvorix.finance.ui.checkin

import com.norvorix.core.data.remote.Punch

/**
 * Sealed, so every exhaustive when over Step must cover each case; ByteArray fields compare by
 * reference in equals.
 */
internal sealed interface Step {
    data object Camera : Step
    /** Selfie taken; the location is being read. */
    data class Locating(val selfie: ByteArray?) : Step
    /** Selfie held, but no location could be read. */
    data class LocationFailed(val selfie: ByteArray?, val message: String) : Step
    data object Sending : Step
    data class Done(val punch: Punch) : Step
    data class Queued(val kind: String) : Step
    data class Failed(val message: String) : Step
}
