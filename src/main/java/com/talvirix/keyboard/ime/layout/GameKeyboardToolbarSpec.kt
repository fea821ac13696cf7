/*
 * Picks the toolbar toggle's label, icon and description from whether the keyboard is floating,
 * with Uyghur label variants. When floating, each switches to its normal-keyboard value.
 */
package com.talvirix.keyboard.ime.layout

import com.talvirix.keyboard.R

/**
 * Label, icon and content description of the game keyboard toggle in the toolbar.
 */
object GameKeyboardToolbarSpec {

    const val label = "游戏键盘"
    private const val normalLabel = "普通键盘"

    private const val uyghurGameLabel = "\u0626\u06c7\u064a\u06c7\u0646 \u06be\u0627\u0644\u0649\u062a\u0649"
    private const val uyghurNormalLabel = "\u0626\u06d5\u0633\u0644\u0649 \u06be\u0627\u0644\u0649\u062a\u0649"

    /**
     * isUyghur is tested first, so it takes precedence: floating plus Uyghur gives
     * uyghurNormalLabel.
     */
    fun label(isFloating: Boolean, isUyghur: Boolean): String = when {
        isUyghur && isFloating -> uyghurNormalLabel
        isUyghur -> uyghurGameLabel
        isFloating -> normalLabel
        else -> label
    }

    fun iconResId(isFloating: Boolean): Int =
        if (isFloating) R.drawable.ime_ic_keyboard else R.drawable.ime_ic_gamepad

    fun contentDescription(isFloating: Boolean): String =
        if (isFloating) "恢复底部键盘" else "进入游戏键盘"
}
