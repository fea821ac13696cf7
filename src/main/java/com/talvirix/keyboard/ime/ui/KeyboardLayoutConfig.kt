/*
 * Holds the keyboard panel dimensions. The keys area height scales with the height setting,
 * limited to the same 0.8 to 1.2 range as KeyboardHeightConfig.
 */
package com.talvirix.keyboard.ime.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 集中管理键盘布局尺寸配置类
 *
 * 功能：
 * 1. 定义键盘面板的尺寸常量
 * 2. 提供统一的尺寸管理入口
 * 3. 确保键盘布局的一致性
 */
object KeyboardLayoutConfig {
    val defaultPanelHeight = 264.dp

    val defaultKeysAreaHeight = 224.dp

    val panelHeight get() = defaultPanelHeight
    val keysAreaHeight get() = defaultKeysAreaHeight

    val virtualNavigationBarBottomGap = 8.dp

    fun keysAreaHeightByScale(scale: Float): Dp {
        // A scale of 1.5 is held at 1.2, which gives 268.8 dp.
        return defaultKeysAreaHeight * scale.coerceIn(
            KeyboardHeightConfig.minScale,
            KeyboardHeightConfig.maxScale
        )
    }
}
