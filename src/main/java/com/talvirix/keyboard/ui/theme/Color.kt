/*
 * Fully opaque ARGB color constants (0xFF alpha) used as theme tokens: paired purple and pink
 * tones, a brand blue, and navigation text colors.
 */
package com.talvirix.keyboard.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

// Brand primary
val Blue40 = Color(0xFF0280FB)

// Navigation bar tokens
val navSelectedText = Color(0xFF121212)
val navUnselectedText = Color(0xFFB2BAC7)
