/*
 * Names the panels the keyboard can show and picks one from a KeyboardState. The show flags are
 * checked in a set order, so the first flag that is set wins. Handwriting is chosen only after all
 * of them are false.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.ime.model.ChineseInputMode
import com.talvirix.keyboard.ime.model.KeyboardType
import com.talvirix.keyboard.ime.state.KeyboardState

enum class XmlPanelContent {
    KEYS,
    EMOJI,
    CLIPBOARD,
    TOOL_PANEL,
    UYGHUR_LAYOUT_SELECTOR,
    CHINESE_LAYOUT_SELECTOR,
    HANDWRITING,
    HEIGHT_ADJUSTER;

    companion object {
        fun resolve(state: KeyboardState): XmlPanelContent {
            // If both showEmojiKeyboard and showClipboard are true, EMOJI wins because it is
            // checked first.
            return when {
                state.showEmojiKeyboard -> EMOJI
                state.showClipboard -> CLIPBOARD
                state.showToolPanel -> TOOL_PANEL
                state.showUyghurLayoutSelector -> UYGHUR_LAYOUT_SELECTOR
                state.showChineseLayoutSelector -> CHINESE_LAYOUT_SELECTOR
                state.showKeyboardHeightAdjuster -> HEIGHT_ADJUSTER
                // Handwriting needs the Chinese type, the handwriting input mode and a letter
                // mode; a symbol or number mode falls back to KEYS.
                state.currentType == KeyboardType.CHINESE &&
                    state.chineseInputMode == ChineseInputMode.HANDWRITING &&
                    state.currentMode.isLetterMode() -> HANDWRITING
                else -> KEYS
            }
        }
    }
}
