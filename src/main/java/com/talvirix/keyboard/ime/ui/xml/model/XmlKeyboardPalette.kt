/*
 * Converts the keyboard's Compose colour scheme into plain packed ARGB integers, so that classic
 * Android views can take them directly. The input is a KeyboardColors value, and the companion's
 * from function turns each of its Color properties into the matching Int property of the data
 * class, one by one. Each value is packed with Compose's toArgb, which converts it to sRGB first.
 * Because this is a data class, two palettes built from equal colours compare equal, and copy can
 * change single entries. The light and dark palettes are built once and shared. Other themes are
 * built on demand.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import androidx.compose.ui.graphics.toArgb
import com.talvirix.keyboard.ime.ui.KeyboardColors
import com.talvirix.keyboard.ime.ui.KeyboardTheme

/**
 * ARGB palette used by the XML keyboard view hierarchy.
 */
data class XmlKeyboardPalette(
    val keyboardBackground: Int,
    val keyBackground: Int,
    val keyBackgroundPressed: Int,
    val keyTextColor: Int,
    val keyHintColor: Int,
    val keyShadowColor: Int,
    val actionKeyBackground: Int,
    val actionKeyBackgroundPressed: Int,
    val actionKeyTextColor: Int,
    val actionKeyIconColor: Int,
    val spaceKeyBackground: Int,
    val spaceKeyBackgroundPressed: Int,
    val spaceKeyIconColor: Int,
    val accentColor: Int,
    val toolbarIconColor: Int,
    val popupBackground: Int,
    val popupBorderColor: Int,
    val popupTextColor: Int,
    val popupShadowColor: Int,
    val recordingPopupBackground: Int,
    val recordingPopupTitleColor: Int,
    val recordingPopupHintColor: Int,
    val recordingPopupCancelBg: Int,
    val translationBarBackground: Int,
    val translationBarTextColor: Int,
    val translationBarPlaceholderColor: Int,
    val translationBarButtonBg: Int,
    val translationBarButtonText: Int,
    val translationBarCloseIconColor: Int,
    val symbolTabContainerBg: Int,
    val symbolTabContainerBorder: Int,
    val symbolTabSelectedColor: Int,
    val symbolTabUnselectedColor: Int,
    val candidateBarBackground: Int,
    val candidateBarDividerColor: Int,
    val candidateTextColor: Int,
    val candidateTextSelectedColor: Int,
    val candidatePinyinColor: Int,
    val emojiBackground: Int,
    val emojiGridBackground: Int,
    val emojiBottomBarBackground: Int,
    val emojiTitleColor: Int,
    val emojiArrowColor: Int,
    val emojiCategorySelectedBg: Int,
    val emojiBackspaceColor: Int,
    val emojiSendButtonBg: Int,
    val emojiSendButtonText: Int,
    val toolPanelCardBackground: Int,
    val toolPanelDividerColor: Int,
    val toolPanelLabelColor: Int,
    val toolPanelToggleLabelColor: Int,
    val toolPanelToggleTrackOn: Int,
    val toolPanelToggleTrackOff: Int,
    val toolPanelToggleIconColor: Int,
) {
    // The companion holds the two prebuilt palettes and the conversion function. Both vals are set
    // when the companion is first accessed, and they call from while doing so.
    // KeyboardTheme.lightColors and darkColors are read at that moment, so the palettes hold the
    // values those colours had then.
    companion object {
        /**
         * This palette is built from the light colours once. Every later read of light returns
         * that same instance rather than converting again.
         */
        val light: XmlKeyboardPalette = from(KeyboardTheme.lightColors)
        /**
         * This palette is built from the dark colours in the same way as light. It is also a
         * single instance that every reader shares.
         */
        val dark: XmlKeyboardPalette = from(KeyboardTheme.darkColors)

        /**
         * Copies every property of colors into the constructor argument of the same name,
         * converting each with toArgb. No constructor parameter has a default, so the compiler
         * fails if any argument is left out. A new KeyboardColors property therefore needs both a
         * new constructor parameter here and a line in this call. Named arguments keep the mapping
         * correct whatever the declaration order. For example, Color(0xFF2196F3) becomes the Int
         * 0xFF2196F3, printed as -14575885 because the opaque alpha byte sets the sign bit. The
         * alpha value is kept, so translucent colours such as shadows stay translucent. Each call
         * builds a new palette, so a caller that wants to reuse one must keep it.
         */
        fun from(colors: KeyboardColors): XmlKeyboardPalette =
            XmlKeyboardPalette(
                keyboardBackground = colors.keyboardBackground.toArgb(),
                keyBackground = colors.keyBackground.toArgb(),
                keyBackgroundPressed = colors.keyBackgroundPressed.toArgb(),
                keyTextColor = colors.keyTextColor.toArgb(),
                keyHintColor = colors.keyHintColor.toArgb(),
                keyShadowColor = colors.keyShadowColor.toArgb(),
                actionKeyBackground = colors.actionKeyBackground.toArgb(),
                actionKeyBackgroundPressed = colors.actionKeyBackgroundPressed.toArgb(),
                actionKeyTextColor = colors.actionKeyTextColor.toArgb(),
                actionKeyIconColor = colors.actionKeyIconColor.toArgb(),
                spaceKeyBackground = colors.spaceKeyBackground.toArgb(),
                spaceKeyBackgroundPressed = colors.spaceKeyBackgroundPressed.toArgb(),
                spaceKeyIconColor = colors.spaceKeyIconColor.toArgb(),
                accentColor = colors.accentColor.toArgb(),
                toolbarIconColor = colors.toolbarIconColor.toArgb(),
                popupBackground = colors.popupBackground.toArgb(),
                popupBorderColor = colors.popupBorderColor.toArgb(),
                popupTextColor = colors.popupTextColor.toArgb(),
                popupShadowColor = colors.popupShadowColor.toArgb(),
                recordingPopupBackground = colors.recordingPopupBackground.toArgb(),
                recordingPopupTitleColor = colors.recordingPopupTitleColor.toArgb(),
                recordingPopupHintColor = colors.recordingPopupHintColor.toArgb(),
                recordingPopupCancelBg = colors.recordingPopupCancelBg.toArgb(),
                translationBarBackground = colors.translationBarBackground.toArgb(),
                translationBarTextColor = colors.translationBarTextColor.toArgb(),
                translationBarPlaceholderColor = colors.translationBarPlaceholderColor.toArgb(),
                translationBarButtonBg = colors.translationBarButtonBg.toArgb(),
                translationBarButtonText = colors.translationBarButtonText.toArgb(),
                translationBarCloseIconColor = colors.translationBarCloseIconColor.toArgb(),
                symbolTabContainerBg = colors.symbolTabContainerBg.toArgb(),
                symbolTabContainerBorder = colors.symbolTabContainerBorder.toArgb(),
                symbolTabSelectedColor = colors.symbolTabSelectedColor.toArgb(),
                symbolTabUnselectedColor = colors.symbolTabUnselectedColor.toArgb(),
                candidateBarBackground = colors.candidateBarBackground.toArgb(),
                candidateBarDividerColor = colors.candidateBarDividerColor.toArgb(),
                candidateTextColor = colors.candidateTextColor.toArgb(),
                candidateTextSelectedColor = colors.candidateTextSelectedColor.toArgb(),
                candidatePinyinColor = colors.candidatePinyinColor.toArgb(),
                emojiBackground = colors.emojiBackground.toArgb(),
                emojiGridBackground = colors.emojiGridBackground.toArgb(),
                emojiBottomBarBackground = colors.emojiBottomBarBackground.toArgb(),
                emojiTitleColor = colors.emojiTitleColor.toArgb(),
                emojiArrowColor = colors.emojiArrowColor.toArgb(),
                emojiCategorySelectedBg = colors.emojiCategorySelectedBg.toArgb(),
                emojiBackspaceColor = colors.emojiBackspaceColor.toArgb(),
                emojiSendButtonBg = colors.emojiSendButtonBg.toArgb(),
                emojiSendButtonText = colors.emojiSendButtonText.toArgb(),
                toolPanelCardBackground = colors.toolPanelCardBackground.toArgb(),
                toolPanelDividerColor = colors.toolPanelDividerColor.toArgb(),
                toolPanelLabelColor = colors.toolPanelLabelColor.toArgb(),
                toolPanelToggleLabelColor = colors.toolPanelToggleLabelColor.toArgb(),
                toolPanelToggleTrackOn = colors.toolPanelToggleTrackOn.toArgb(),
                toolPanelToggleTrackOff = colors.toolPanelToggleTrackOff.toArgb(),
                toolPanelToggleIconColor = colors.toolPanelToggleIconColor.toArgb(),
            )
    }
}
