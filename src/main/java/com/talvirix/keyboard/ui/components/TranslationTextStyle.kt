/*
 * Chooses a font for translation or candidate text from the script the text contains, and tracks
 * the candidate pinyin setting as Compose state. rememberCandidatePinyinEnabled yields the flag
 * that callers pass as usePinyinFont to forTranslationText, which asks translationTextFontResource
 * for a font and swaps the family into the receiver style. Only the pinyin font also changes
 * spacing and line metrics.
 */
package com.talvirix.keyboard.ui.components

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import com.talvirix.keyboard.KeyboardSettingsManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.extensions.isUyghurChars

fun TextStyle.forTranslationText(text: String, usePinyinFont: Boolean): TextStyle {
    val fontResource = translationTextFontResource(text, usePinyinFont)
    val baseStyle = copy(fontFamily = FontFamily(Font(resId = fontResource)))
    // For the other fonts the returned style differs from the receiver only in font family.
    if (fontResource != R.font.toneoz_pinyin_wenkai_large) return baseStyle
    // The pinyin font draws annotations above each glyph, so it needs extra line height.
    return baseStyle.copy(
        lineHeight = 1.9.em,
        letterSpacing = 1.em,
        fontSynthesis = FontSynthesis.None,
        platformStyle = PlatformTextStyle(includeFontPadding = true),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None,
        ),
    )
}

fun translationTextFontResource(text: String, usePinyinFont: Boolean): Int {
    return when {
        // This check runs first, so text that passes isUyghurChars gets ukijekran even when
        // usePinyinFont is true.
        text.isUyghurChars() -> R.font.ukijekran
        // Example: "你好" with usePinyinFont true gets the pinyin font; the same text with false, or
        // Latin text with true, falls through to alibaba_health.
        usePinyinFont && text.containsChineseCharacters() -> R.font.toneoz_pinyin_wenkai_large
        else -> R.font.alibaba_health
    }
}

@Composable
fun rememberCandidatePinyinEnabled(): Boolean {
    val context = LocalContext.current
    val settings = remember(context) { KeyboardSettingsManager.getInstance(context) }
    // The setting is read once here, and afterwards only the change listener updates it.
    val enabled = remember(settings) { mutableStateOf(settings.candidateShowPinyin) }
    DisposableEffect(settings) {
        // The listener ignores which key changed, so any settings change re-reads
        // candidateShowPinyin and updates the state.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            enabled.value = settings.candidateShowPinyin
        }
        settings.registerOnChangeListener(listener)
        // Runs when the composable leaves composition or settings changes, so a listener is never
        // left registered on a stale settings instance.
        onDispose { settings.unregisterOnChangeListener(listener) }
    }
    return enabled.value
}

// CJK Extension A, CJK Unified Ideographs and CJK Compatibility Ideographs.
private fun String.containsChineseCharacters(): Boolean {
    // Each UTF-16 char is tested on its own, so an ideograph stored as a surrogate pair matches
    // none of these ranges.
    return any { it in '\u3400'..'\u4DBF' || it in '\u4E00'..'\u9FFF' || it in '\uF900'..'\uFAFF' }
}
