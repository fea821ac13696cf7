package com.talvirix.keyboard.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Matches LightColorScheme's white background, so both schemes give the same backdrop.
 */
private val DarkColorScheme =
    darkColorScheme(
        primary = Purple80,
        secondary = PurpleGrey80,
        tertiary = Pink80,
        // Pin background to white, same as LightColorScheme.
        background = Color.White,
    )

/**
 * KatipTheme applies only this scheme, so palette changes must be made here to take effect.
 */
private val LightColorScheme =
    lightColorScheme(
        primary = Blue40,
        secondary = PurpleGrey40,
        tertiary = Pink40,
        // Pin background to white.
        background = Color.White,
    )

@Composable
fun KatipTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Always apply the light color scheme, regardless of darkTheme and dynamicColor.
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography = Typography,
        content = content,
    )
}
