/*
 * Serializable wrapper for one optional comment, which decodes to null when the field is absent.
 */
package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentInput(val comment: String? = null)
