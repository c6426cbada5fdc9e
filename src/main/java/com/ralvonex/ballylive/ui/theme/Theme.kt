/*
 * Provides the app's dark Material color scheme and the composable that wraps content in it, with
 * white as the default content color.
 */
package com.ralvonex.ballylive.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Any color role not set here keeps `darkColorScheme`'s default.
 */
private val BallyColors = darkColorScheme(
    primary = Color(0xFF1D6FE5),
    onPrimary = Color.White,
    secondary = Color(0xFFFFC629),
    background = Color(0xFF0B0F19),
    onBackground = Color.White,
    surface = Color(0xFF161C2C),
    onSurface = Color.White,
)

/** The app's dark TV theme. */
@Composable
fun BallySportsLiveTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BallyColors) {
        // Text outside a Surface reads white on the dark background.
        CompositionLocalProvider(LocalContentColor provides BallyColors.onBackground, content = content)
    }
}
