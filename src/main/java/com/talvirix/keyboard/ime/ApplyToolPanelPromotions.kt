/*
 * Stores promoted tool-panel items and their language on the service, then redraws the keyboard
 * host.
 */
package com.talvirix.keyboard.ime

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.ui.ExperimentalComposeUiApi

import com.talvirix.keyboard.ime.layout.ToolPanelItem

@OptIn(ExperimentalLayoutApi::class, ExperimentalComposeUiApi::class)
internal fun KatipInputMethodService.applyToolPanelPromotions(
    items: List<ToolPanelItem>,
    lang: String,
) {
    toolPanelPromotionItems = items
    toolPanelPromotionLang = lang
    // Both fields are set before this call so the redraw reads matching items and language.
    renderKeyboardHost()
}
