/*
 * Replaces the keyboard state's recent-emoji list with the given strings through the state's own
 * update method.
 */
package com.talvirix.keyboard.ime

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.ui.ExperimentalComposeUiApi

@OptIn(ExperimentalLayoutApi::class, ExperimentalComposeUiApi::class)
internal fun KatipInputMethodService.applyRecentEmojis(list: List<String>) {
    keyboardState.updateRecentEmojis(list)
}
