/*
 * Restores a saved presentation mode from its stored name, and chooses a default from screen
 * orientation when nothing valid was saved.
 */
package com.talvirix.keyboard.ime.model

import android.content.res.Configuration

/**
 * 键盘展示模式：
 * - [DOCKED]：贴合窗口底部
 * - [FLOATING]：浮动键盘
 */
enum class KeyboardPresentationMode {
    DOCKED,
    FLOATING,
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive on the enum name, so null, unknown or lower-case
         * text returns null; for example "FLOATING" gives FLOATING but "floating" gives null.
         */
        fun fromPersistedValue(value: String?): KeyboardPresentationMode? =
            entries.firstOrNull { it.name == value }

        /**
         * 默认展示模式：横屏 FLOATING，竖屏 DOCKED。
         * [orientation] 一般传 `resources.configuration.orientation` 实参。
         */
        fun defaultForOrientation(orientation: Int): KeyboardPresentationMode =
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                FLOATING
            } else {
                DOCKED
            }
    }
}
