/*
 * Builds the app's Compose theme from fixed light and dark Material color schemes, matching
 * StatusColors sets and one shared typography. CateyeTheme reads the system dark-mode setting and
 * uses that single flag to pick both the Material scheme and the status set, so the two always
 * agree. Content reads status colors through LocalStatusColors and everything else through
 * MaterialTheme.
 */
package com.norvorix.core.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Accent is primary in the light scheme; AccentDark is primary in the dark scheme.
 */
private val Accent = Color(0xFF2F6FED)
private val AccentDark = Color(0xFF9DBBFF)

private val Light = lightColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE6FF),
    onPrimaryContainer = Color(0xFF00194A),
    secondary = Color(0xFF4B5C7A),
    tertiary = Color(0xFF8A5A00),
    background = Color(0xFFF7F8FB),
    surface = Color(0xFFF7F8FB),
    error = Color(0xFFB3261E),
    surfaceContainer = Color(0xFFEDEFF5),
)

/**
 * Unlike Light, this also sets surfaceContainerHigh, so in light mode that role keeps the library
 * default.
 */
private val Dark = darkColorScheme(
    primary = AccentDark,
    onPrimary = Color(0xFF002A77),
    primaryContainer = Color(0xFF173E8E),
    onPrimaryContainer = Color(0xFFDCE6FF),
    secondary = Color(0xFFB7C6E6),
    tertiary = Color(0xFFF2C14E),
    background = Color(0xFF0F1724),
    surface = Color(0xFF0F1724),
    error = Color(0xFFFFB4AB),
    surfaceContainer = Color(0xFF1A2333),
    surfaceContainerHigh = Color(0xFF222C3E),
)

/**
 * Status colors for light and dark mode; each fill is paired with its
 * content color.
 */
private val LightStatus = StatusColors(
    success = Color(0xFFD7F2DF),
    onSuccess = Color(0xFF0B5A26),
    warning = Color(0xFFFFEBC2),
    onWarning = Color(0xFF6B4500),
    danger = Color(0xFFFFDAD6),
    onDanger = Color(0xFF8C1D18),
    neutral = Color(0xFFE4E7EE),
    onNeutral = Color(0xFF39404D),
)

private val DarkStatus = StatusColors(
    success = Color(0xFF13432A),
    onSuccess = Color(0xFFB4F0C8),
    warning = Color(0xFF4D3700),
    onWarning = Color(0xFFFFDFA0),
    danger = Color(0xFF5C1A15),
    onDanger = Color(0xFFFFDAD6),
    neutral = Color(0xFF2B3446),
    onNeutral = Color(0xFFD5DBE8),
)

/**
 * Reading this outside CateyeTheme yields LightStatus. Because it is static, changing the provided
 * value recomposes the whole subtree instead of only the composables that read it.
 */
val LocalStatusColors = staticCompositionLocalOf { LightStatus }

// Default system fonts; headings semi-bold, body text slightly larger.
private val base = Typography()
/**
 * copy keeps every style not named here from the default Typography, so only these four differ.
 */
private val AppTypography = base.copy(
    titleLarge = base.titleLarge.copy(fontWeight = FontWeight.SemiBold),
    titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    bodyLarge = base.bodyLarge.copy(fontSize = 17.sp, lineHeight = 24.sp),
    bodyMedium = base.bodyMedium.copy(fontSize = 15.sp, lineHeight = 21.sp),
)

@Composable
fun CateyeTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    // The provider wraps MaterialTheme so that content sees both the status colors and the
    // Material theme.
    CompositionLocalProvider(
        LocalStatusColors provides if (dark) DarkStatus else LightStatus,
    ) {
        MaterialTheme(
            colorScheme = if (dark) Dark else Light,
            typography = AppTypography,
            content = content,
        )
    }
}
