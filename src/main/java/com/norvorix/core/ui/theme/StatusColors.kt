package com.norvorix.core.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Semantic status colors (success, warning, danger, neutral), each paired
 * with the content color drawn on top of it.
 */
@Immutable
data class StatusColors(
    val success: Color,
    val onSuccess: Color,
    val warning: Color,
    val onWarning: Color,
    val danger: Color,
    val onDanger: Color,
    val neutral: Color,
    val onNeutral: Color,
)
