/*
 * Bundles the keyboard state fields that affect the rendered rows, plus two flags the caller
 * supplies, into one value. Because it is a data class, two signatures are equal only when every
 * field matches, so a single equality check shows whether any of these inputs differs.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.ime.model.ChineseInputMode
import com.talvirix.keyboard.ime.state.KeyboardState

data class XmlRowsRenderSignature(
    val currentType: String,
    val currentMode: String,
    val isShiftLocked: Boolean,
    val uyghurLayoutType: String,
    val uyghurWordStart: Boolean,
    val chineseInputMode: ChineseInputMode,
    val selectedSymbolTab: Int,
    val isDarkMode: Boolean,
    val showToolPanel: Boolean,
    val showEmojiKeyboard: Boolean,
    val showClipboard: Boolean,
    val showUyghurLayoutSelector: Boolean,
    val showChineseLayoutSelector: Boolean,
    val showKeyboardHeightAdjuster: Boolean,
    val keyboardHeightLevel: Int,
    val showTranslationBar: Boolean,
    val showRecordingPopup: Boolean,
    val isUyghurAppLanguage: Boolean,
    val panelContent: XmlPanelContent
) {
    companion object {
        /**
         * Copies each field from state, except showRecordingPopup and isUyghurAppLanguage, which
         * come from the caller, and panelContent, which XmlPanelContent.resolve derives from the
         * whole state.
         */
        fun from(
            state: KeyboardState,
            showRecordingPopup: Boolean,
            isUyghurAppLanguage: Boolean
        ): XmlRowsRenderSignature {
            // currentType, currentMode and uyghurLayoutType are stored as their name strings, so
            // only those names take part in equality.
            return XmlRowsRenderSignature(
                currentType = state.currentType.name,
                currentMode = state.currentMode.name,
                isShiftLocked = state.isShiftLocked,
                uyghurLayoutType = state.uyghurLayoutType.name,
                uyghurWordStart = state.uyghurWordStart,
                chineseInputMode = state.chineseInputMode,
                selectedSymbolTab = state.selectedSymbolTab,
                isDarkMode = state.isDarkMode,
                showToolPanel = state.showToolPanel,
                showEmojiKeyboard = state.showEmojiKeyboard,
                showClipboard = state.showClipboard,
                showUyghurLayoutSelector = state.showUyghurLayoutSelector,
                showChineseLayoutSelector = state.showChineseLayoutSelector,
                showKeyboardHeightAdjuster = state.showKeyboardHeightAdjuster,
                keyboardHeightLevel = state.keyboardHeightLevel,
                showTranslationBar = state.showTranslationBar,
                showRecordingPopup = showRecordingPopup,
                isUyghurAppLanguage = isUyghurAppLanguage,
                panelContent = XmlPanelContent.resolve(state)
            )
        }
    }
}
