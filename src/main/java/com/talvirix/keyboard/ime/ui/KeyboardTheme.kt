/*
 * Provides the keyboard's two fixed color sets and picks one of them with a dark-mode flag. Both
 * sets pass their colors to KeyboardColors by position, with no parameter names, so each entry's
 * role comes only from its place in the list. Adding, removing or reordering a color in one list
 * shifts every entry after it, so the same change has to be made in the other list and in the
 * constructor. Each set is built once, when the object is first accessed, and is then shared by
 * every caller.
 */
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
            Color(0xFFD1D4D9),
            Color(0xFFD1D4D9),
            Color(0xFFD1D4D9),
            Color(0xFFFFFFFF),
            Color(0xFFEEEEEE),
            Color(0xFF1F2937),
            Color(0xFF9CA3AF),
            Color(0xFFB2B6C7),
            Color(0xFFADB5BD),
            Color(0xFF9CA3AF),
            Color(0xFF1F2937),
            Color(0xFF1F2937),
            Color(0xFFFFFFFF),
            Color(0xFFEEEEEE),
            Color(0xFFB0B0B0),
            Color(0xFF0280FB),
            Color(0xFF6B7280),
            Color(0xFFFFFFFF),
            Color(0xFFE0E0E0),
            Color(0xFF1F2937),
            Color(0x20000000),
            Color(0xFFD1D4D9),
            Color(0xFFD1D4D9),
            Color(0xFFE7E7E7),
            Color(0xFF6B7280),
            Color(0xFF1F2937),
            Color(0xFFD4D4D8),
            Color(0xFF1F2937),
            Color(0xFF3478F6),
            Color(0xFFFFFFFF),
            Color(0xFFFFFFFF),
            Color(0xFF1F2937),
            Color(0xFF9CA3AF),
            Color(0xFF0280FB),
            Color(0xFF0280FB),
            Color(0xFFFFFFFF),
            Color(0xFF9CA3AF),
            Color(0xFFFFFFFF),
            Color(0xFFE5E7EB),
            Color(0xFF6B7280),
            Color(0xFF374151),
            Color(0xFF0280FB),
            Color(0xFFD1D5DB),
            Color(0xFF6B7280),
            Color(0xFFFFFFFF),
            Color(0xFF000000),
            Color(0xFF9CA3AF),
            Color(0xFFFFE5E5),
            Color(0xFFF5F5F5),
            Color(0xFFE0E0E0),
            Color(0xFF0280FB),
            Color(0xFF6B7280),
            Color(0xFFD1D4D9),
            Color(0xFFD0D3DA),
            Color(0xFF1F2937),
            Color(0xFF0280FB),
            Color(0xFF9CA3AF),
            Color(0xFF6B7280)
        )

    /**
     * 暗色主题颜色配置
     */
    val darkColors =
        KeyboardColors(
            Color(0xFF323232),
            Color(0xFF323232),
            Color(0xFF2A2A2A),
            Color(0xFF696969),
            Color(0xFF5A5A5A),
            Color(0xFFFFFFFF),
            Color(0xFFAAAAAA),
            Color(0xFF1A1A1A),
            Color(0xFF4A4A4A),
            Color(0xFF3E3E3E),
            Color(0xFFFFFFFF),
            Color(0xFFFFFFFF),
            Color(0xFF696969),
            Color(0xFF5A5A5A),
            Color(0xFFAAAAAA),
            Color(0xFF0280FB),
            Color(0xFFCCCCCC),
            Color(0xFF555555),
            Color(0xFF444444),
            Color(0xFFFFFFFF),
            Color(0x40000000),
            Color(0xFF323232),
            Color(0xFF3A3A3A),
            Color(0xFF323232),
            Color(0xFFAAAAAA),
            Color(0xFFFFFFFF),
            Color(0xFF555555),
            Color(0xFFFFFFFF),
            Color(0xFF0280FB),
            Color(0xFFFFFFFF),
            Color(0xFF4A4A4A),
            Color(0xFFFFFFFF),
            Color(0xFF999999),
            Color(0xFF0280FB),
            Color(0xFF0280FB),
            Color(0xFFFFFFFF),
            Color(0xFF999999),
            Color(0xFF3E3E3E),
            Color(0xFF555555),
            Color(0xFFAAAAAA),
            Color(0xFFDDDDDD),
            Color(0xFF0280FB),
            Color(0xFF555555),
            Color(0xFFAAAAAA),
            Color(0xFF3E3E3E),
            Color(0xFFFFFFFF),
            Color(0xFF999999),
            Color(0xFF5C2A2A),
            Color(0xFF3A3A3A),
            Color(0xFF555555),
            Color(0xFF0280FB),
            Color(0xFFAAAAAA),
            Color(0xFF323232),
            Color(0xFF444444),
            Color(0xFFFFFFFF),
            Color(0xFF0280FB),
            Color(0xFF999999),
            Color(0xFFAAAAAA)
        )

    /**
     * 根据系统主题或用户偏好获取颜色配置
     *
     * @param isDarkMode true表示使用暗色主题，false表示使用亮色主题
     * @return 对应主题的颜色配置
     */
    fun getColors(isDarkMode: Boolean): KeyboardColors {
        // The caller decides whether the flag comes from the system theme or a user preference,
        // and this method only chooses between the two sets. Every call with the same flag returns
        // the same shared instance rather than a new copy.
        return if (isDarkMode) darkColors else lightColors
    }
}
