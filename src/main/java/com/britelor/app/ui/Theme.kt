/*
 * Builds one light Material 3 colour scheme from a small fixed palette and applies it, through a
 * composable wrapper, to whatever content it encloses.
 */
package com.britelor.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each value is packed as 0xAARRGGBB, so the leading FF makes every palette colour fully opaque.
 */
val FidelyRed = Color(0xFFE0002A)
val FidelyRedDark = Color(0xFFB00020)
val FidelyInk = Color(0xFF151515)
val FidelyGraphite = Color(0xFF2D2D2D)
val FidelyCanvas = Color(0xFFF7F4EF)
val FidelySurface = Color(0xFFFFFFFF)
val FidelySurfaceAlt = Color(0xFFF0ECE5)
val FidelyMuted = Color(0xFF6F6A64)
val FidelyLine = Color(0xFFE2DDD5)

/**
 * Roles left unset keep the defaults of lightColorScheme.
 */
private val FidelyColorScheme = lightColorScheme(
    primary = FidelyRed,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD9DF),
    onPrimaryContainer = Color(0xFF3E0010),
    secondary = FidelyGraphite,
    onSecondary = Color.White,
    background = FidelyCanvas,
    onBackground = FidelyInk,
    surface = FidelySurface,
    onSurface = FidelyInk,
    surfaceVariant = FidelySurfaceAlt,
    onSurfaceVariant = FidelyGraphite,
    error = FidelyRedDark,
    outline = FidelyLine,
)

/**
 * The same light scheme applies whatever the system dark-mode setting; typography and shapes stay
 * at MaterialTheme defaults.
 */
@Composable
fun FidelyOSTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = FidelyColorScheme,
        content = content,
    )
}
