package com.talvirix.keyboard.ime.ui

import androidx.compose.ui.graphics.Color

/**
 * 键盘主题配置类
 *
 * 功能：
 * 1. 定义亮色和暗色主题的颜色方案
 * 2. 提供主题切换功能
 */
object KeyboardTheme {
    /**
     * 亮色主题颜色配置
     */
    val lightColors =
        KeyboardColors(
            keyboardBackground = Color(0xFFD1D4D9),
            keyBackground = Color(0xFFFFFFFF),
            keyBackgroundPressed = Color(0xFFEEEEEE),
            keyTextColor = Color(0xFF1F2937),
            keyHintColor = Color(0xFF9CA3AF),
            keyShadowColor = Color(0xFFB2B6C7),
            actionKeyBackground = Color(0xFFADB5BD),
            actionKeyBackgroundPressed = Color(0xFF9CA3AF),
            actionKeyTextColor = Color(0xFF1F2937),
            actionKeyIconColor = Color(0xFF1F2937),
            spaceKeyBackground = Color(0xFFFFFFFF),
            spaceKeyBackgroundPressed = Color(0xFFEEEEEE),
            spaceKeyIconColor = Color(0xFFB0B0B0),
            accentColor = Color(0xFF0280FB),
            toolbarIconColor = Color(0xFF6B7280),
            popupBackground = Color(0xFFFFFFFF),
            popupBorderColor = Color(0xFFE0E0E0),
            popupTextColor = Color(0xFF1F2937),
            popupShadowColor = Color(0x20000000),
            emojiBackground = Color(0xFFD1D4D9),
            emojiGridBackground = Color(0xFFD1D4D9),
            emojiBottomBarBackground = Color(0xFFE7E7E7),
            emojiTitleColor = Color(0xFF6B7280),
            emojiArrowColor = Color(0xFF1F2937),
            emojiCategorySelectedBg = Color(0xFFD4D4D8),
            emojiBackspaceColor = Color(0xFF1F2937),
            emojiSendButtonBg = Color(0xFF3478F6),
            emojiSendButtonText = Color(0xFFFFFFFF),
            translationBarBackground = Color(0xFFFFFFFF),
            translationBarTextColor = Color(0xFF1F2937),
            translationBarPlaceholderColor = Color(0xFF9CA3AF),
            translationBarButtonBg = Color(0xFF0280FB),
            translationBarButtonText = Color(0xFFFFFFFF),
            translationBarCloseIconColor = Color(0xFF9CA3AF),
            toolPanelCardBackground = Color(0xFFFFFFFF),
            toolPanelDividerColor = Color(0xFFE5E7EB),
            toolPanelLabelColor = Color(0xFF6B7280),
            toolPanelToggleLabelColor = Color(0xFF374151),
            toolPanelToggleTrackOn = Color(0xFF0280FB),
            toolPanelToggleTrackOff = Color(0xFFD1D5DB),
            toolPanelToggleIconColor = Color(0xFF6B7280),
            recordingPopupBackground = Color(0xFFFFFFFF),
            recordingPopupTitleColor = Color(0xFF000000),
            recordingPopupHintColor = Color(0xFF9CA3AF),
            recordingPopupCancelBg = Color(0xFFFFE5E5),
            symbolTabContainerBg = Color(0xFFF5F5F5),
            symbolTabContainerBorder = Color(0xFFE0E0E0),
            symbolTabSelectedColor = Color(0xFF0280FB),
            symbolTabUnselectedColor = Color(0xFF6B7280),
            candidateBarBackground = Color(0xFFD1D4D9),
            candidateBarDividerColor = Color(0xFFD0D3DA),
            candidateTextColor = Color(0xFF1F2937),
            candidateTextSelectedColor = Color(0xFF0280FB),
            candidatePinyinColor = Color(0xFF9CA3AF)
        )

    /**
     * 暗色主题颜色配置
     */
    val darkColors =
        KeyboardColors(
            keyboardBackground = Color(0xFF323232),
            keyBackground = Color(0xFF696969),
            keyBackgroundPressed = Color(0xFF5A5A5A),
            keyTextColor = Color(0xFFFFFFFF),
            keyHintColor = Color(0xFFAAAAAA),
            keyShadowColor = Color(0xFF1A1A1A),
            actionKeyBackground = Color(0xFF4A4A4A),
            actionKeyBackgroundPressed = Color(0xFF3E3E3E),
            actionKeyTextColor = Color(0xFFFFFFFF),
            actionKeyIconColor = Color(0xFFFFFFFF),
            spaceKeyBackground = Color(0xFF696969),
            spaceKeyBackgroundPressed = Color(0xFF5A5A5A),
            spaceKeyIconColor = Color(0xFFAAAAAA),
            accentColor = Color(0xFF0280FB),
            toolbarIconColor = Color(0xFFCCCCCC),
            popupBackground = Color(0xFF555555),
            popupBorderColor = Color(0xFF444444),
            popupTextColor = Color(0xFFFFFFFF),
            popupShadowColor = Color(0x40000000),
            emojiBackground = Color(0xFF323232),
            emojiGridBackground = Color(0xFF3A3A3A),
            emojiBottomBarBackground = Color(0xFF323232),
            emojiTitleColor = Color(0xFFAAAAAA),
            emojiArrowColor = Color(0xFFFFFFFF),
            emojiCategorySelectedBg = Color(0xFF555555),
            emojiBackspaceColor = Color(0xFFFFFFFF),
            emojiSendButtonBg = Color(0xFF0280FB),
            emojiSendButtonText = Color(0xFFFFFFFF),
            translationBarBackground = Color(0xFF4A4A4A),
            translationBarTextColor = Color(0xFFFFFFFF),
            translationBarPlaceholderColor = Color(0xFF999999),
            translationBarButtonBg = Color(0xFF0280FB),
            translationBarButtonText = Color(0xFFFFFFFF),
            translationBarCloseIconColor = Color(0xFF999999),
            toolPanelCardBackground = Color(0xFF3E3E3E),
            toolPanelDividerColor = Color(0xFF555555),
            toolPanelLabelColor = Color(0xFFAAAAAA),
            toolPanelToggleLabelColor = Color(0xFFDDDDDD),
            toolPanelToggleTrackOn = Color(0xFF0280FB),
            toolPanelToggleTrackOff = Color(0xFF555555),
            toolPanelToggleIconColor = Color(0xFFAAAAAA),
            recordingPopupBackground = Color(0xFF3E3E3E),
            recordingPopupTitleColor = Color(0xFFFFFFFF),
            recordingPopupHintColor = Color(0xFF999999),
            recordingPopupCancelBg = Color(0xFF5C2A2A),
            symbolTabContainerBg = Color(0xFF3A3A3A),
            symbolTabContainerBorder = Color(0xFF555555),
            symbolTabSelectedColor = Color(0xFF0280FB),
            symbolTabUnselectedColor = Color(0xFFAAAAAA),
            candidateBarBackground = Color(0xFF323232),
            candidateBarDividerColor = Color(0xFF444444),
            candidateTextColor = Color(0xFFFFFFFF),
            candidateTextSelectedColor = Color(0xFF0280FB),
            candidatePinyinColor = Color(0xFF999999)
        )

    /**
     * 根据系统主题或用户偏好获取颜色配置
     *
     * @param isDarkMode true表示使用暗色主题，false表示使用亮色主题
     * @return 对应主题的颜色配置
     */
    fun getColors(isDarkMode: Boolean): KeyboardColors {
        // Both palettes are built once, when the object is initialized. Every call with the same
        // flag returns the same instance, so switching themes only swaps which object is read.
        return if (isDarkMode) darkColors else lightColors
    }
}
