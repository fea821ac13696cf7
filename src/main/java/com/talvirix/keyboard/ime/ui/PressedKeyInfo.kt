package com.talvirix.keyboard.ime.ui

import androidx.compose.ui.geometry.Offset
import com.talvirix.keyboard.ime.model.Key

/**
 * 数据类：按键信息
 * 用于显示浮动放大键盘时需要的按键信息
 */
data class PressedKeyInfo(
    val displayText: String,       // 按键显示文本
    val offset: Offset,            // 按键位置
    val buttonWidth: Float,        // 按钮宽度
    val buttonHeight: Float,       // 按钮高度
    val isShiftActive: Boolean,    // 当前是否处于shift状态
    val shiftDisplay: String?,     // shift时的显示文本
    val longPressOutput: String?,  // 长按输出文本
    val key: Key? = null           // 按下的按键
)
