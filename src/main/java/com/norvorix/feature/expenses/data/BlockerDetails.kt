/*
 * Serializable wrapper for a list of blockers, which decodes as empty when the field is missing.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class BlockerDetails(val blockers: List<Blocker> = emptyList())
