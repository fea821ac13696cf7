/*
 * Defines every kind of key a row can hold as one sealed hierarchy. Character carries text for the
 * plain, Shift, long-press and hamza states, Action lists command keys as singleton objects, Empty
 * fills space, and SymbolTab marks a tab by index and selection.
 */
package com.talvirix.keyboard.ime.model

/**
 * 键盘按键定义
 */
sealed class Key {
    /**
     * Defaults chain from earlier parameters: output copies display and longPressOutput copies
     * longPressHint, so Character("چ", longPressHint = "1") outputs "چ" and has longPressOutput
     * "1".
     */
    data class Character(
        val display: String,          // 普通字符显示
        val output: String = display, // 字符输出
        val shiftDisplay: String? = null,  // Shift状态下的显示字符
        val shiftOutput: String? = null,   // Shift状态下的输出字符
        val longPressHint: String? = null, // 长按提示
        val longPressOutput: String? = longPressHint, // 长按时真正输出的字符
        val pairedClose: String? = null,    // 成对标点的右侧字符
        val uyghurHamzaDisplay: String? = null // 带哈姆扎（ئ）前缀的显示形式
    ) : Key()
    
    sealed class Action : Key() {
        object Shift : Action()
        object CapsLock : Action()
        object Backspace : Action()
        object Enter : Action()
        object DynamicEnter : Action()
        object Space : Action()
        object SimpleSpace : Action()
        object SwitchToNumbers : Action()
        object SwitchToLetters : Action()
        object SwitchToSymbols : Action()
        object SwitchLanguage : Action()
        object SwitchLanguageNumeric : Action() // 数字键盘语言切换按钮
        object HideKeyboard : Action()
        object LeftArrow : Action()
        object RightArrow : Action()
    }
    
    

    object Empty : Key()

    data class SymbolTab(
        val tabIndex: Int, // 标签的索引 (0, 1, 2...)
        val displayText: String,
        val isSelected: Boolean = false
    ) : Key()
}
