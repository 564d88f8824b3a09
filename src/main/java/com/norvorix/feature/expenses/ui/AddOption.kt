/*
 * Holds one option's key, display label and icon as an immutable value.
 */
package com.norvorix.feature.expenses.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class AddOption(
    val key: String,
    val label: String,
    val icon: ImageVector,
)
