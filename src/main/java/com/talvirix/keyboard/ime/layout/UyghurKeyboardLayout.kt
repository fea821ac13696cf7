/*
 * Builds the Uyghur letter keyboards in two variants: a 26-key set where several letters sit
 * behind Shift or long press on another letter, and a 32-key set that gives those letters keys of
 * their own. Each builder makes four KeyRows, top row first, and tags the result
 * KeyboardMode.LETTERS. Where a row passes a second list, that list holds one relative width per
 * key in the same order. Number and symbol layouts are handed off to NumericKeyboardLayout and
 * SymbolKeyboardLayout, and nothing is cached, so each call constructs new rows.
 */
package com.talvirix.keyboard.ime.layout

import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyRow
import com.talvirix.keyboard.ime.model.KeyboardLayout
import com.talvirix.keyboard.ime.model.KeyboardMode

/**
 * 维吾尔语键盘布局统一入口（数字与符号布局转发给对应的布局类）
 */
object UyghurKeyboardLayout {
    
    fun get26KeyLayout(): KeyboardLayout {
        // Long press on the top row gives the digits 1 to 9 and then 0, left to right; no width
        // list is passed, so sizing is left to KeyRow.
        val row1 = KeyRow(listOf(
            Key.Character("چ", longPressHint = "1"),
            Key.Character("ۋ", longPressHint = "2"),
            Key.Character("ې", longPressHint = "3", uyghurHamzaDisplay = "ئې"),
            Key.Character("ر", longPressHint = "4"),
            Key.Character("ت", longPressHint = "5"),
            Key.Character("ي", shiftDisplay = "ئ", shiftOutput = "ئ", longPressHint = "6"),  // ي有shift变ئ
            Key.Character("ۇ", longPressHint = "7", uyghurHamzaDisplay = "ئۇ"),
            Key.Character("ڭ", longPressHint = "8"),
            Key.Character("و", longPressHint = "9", uyghurHamzaDisplay = "ئو"),
            Key.Character("پ", longPressHint = "0")
        ))
        
        // Eleven entries: an Empty spacer of width 0.35 at each end around nine letters of width
        // 1.0, making 9.7 units. From د onward each letter gives the same second letter on Shift
        // and on long press, for example ا gives ف. That is how ژ, ف, گ, خ, ج, ۆ and the
        // two-character لا are typed without the 32-key set.
        val row2 = KeyRow(listOf(
            Key.Empty, // 左侧空位，营造居中感
            Key.Character("ھ", longPressHint = ":"),
            Key.Character("س", longPressHint = "#"),
            Key.Character("د", shiftDisplay = "ژ", shiftOutput = "ژ", longPressHint = "ژ", longPressOutput = "ژ"),
            Key.Character("ا", shiftDisplay = "ف", shiftOutput = "ف", longPressHint = "ف", longPressOutput = "ف", uyghurHamzaDisplay = "ئا"),
            Key.Character("ە", shiftDisplay = "گ", shiftOutput = "گ", longPressHint = "گ", longPressOutput = "گ", uyghurHamzaDisplay = "ئە"),
            Key.Character("ى", shiftDisplay = "خ", shiftOutput = "خ", longPressHint = "خ", longPressOutput = "خ", uyghurHamzaDisplay = "ئى"),
            Key.Character("ق", shiftDisplay = "ج", shiftOutput = "ج", longPressHint = "ج", longPressOutput = "ج"),
            Key.Character("ك", shiftDisplay = "ۆ", shiftOutput = "ۆ", longPressHint = "ۆ", longPressOutput = "ۆ"),
            Key.Character("ل", shiftDisplay = "لا", shiftOutput = "لا", longPressHint = "لا", longPressOutput = "لا"),
            Key.Empty // 右侧空位
        ), listOf(0.35f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.35f))
        
        // Shift and Backspace each take 1.6 beside seven letters at 1.0, making 10.2 units across
        // nine keys.
        val row3 = KeyRow(listOf(
            Key.Action.Shift,
            Key.Character("ز", longPressHint = "«"),
            Key.Character("ش", longPressHint = "»"),
            Key.Character("غ", longPressHint = "@"),
            Key.Character("ۈ", longPressHint = "(", uyghurHamzaDisplay = "ئۈ"),
            Key.Character("ب", longPressHint = "\""),
            Key.Character("ن", longPressHint = "'"),
            Key.Character("م", longPressHint = ")"),
            Key.Action.Backspace
        ), listOf(1.6f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.6f))
        
        // Widths sum to 7.7, of which Space takes 3.2; the separate ئ key outputs the hamza letter
        // by itself, with ؛ on long press.
        val row4 = KeyRow(listOf(
            Key.Action.SwitchToNumbers,
            Key.Character("،", longPressHint = "؟"),
            Key.Action.Space,
            Key.Character(".", longPressHint = "!"),
            Key.Character("ئ", longPressHint = "؛"),
            Key.Action.DynamicEnter
        ), listOf(1.0f, 0.8f, 3.2f, 0.8f, 0.8f, 1.1f))
        
        return KeyboardLayout(listOf(row1, row2, row3, row4), KeyboardMode.LETTERS)
    }
    
    
    /**
     * Keeps the 26-key letter order, but rows one to three hold eleven keys and the six letters
     * reached through Shift there get keys of their own. So this set has no Shift key, ي has no
     * Shift form, and لا has no key.
     */
    fun get32KeyLayout(): KeyboardLayout {
        val row1 = KeyRow(listOf(
            Key.Character("چ", longPressHint = "1"),
            Key.Character("ۋ", longPressHint = "2"),
            Key.Character("ې", longPressHint = "3", uyghurHamzaDisplay = "ئې"),
            Key.Character("ر", longPressHint = "4"),
            Key.Character("ت", longPressHint = "5"),
            Key.Character("ي", longPressHint = "6"),
            Key.Character("ۇ", longPressHint = "7", uyghurHamzaDisplay = "ئۇ"),
            Key.Character("ڭ", longPressHint = "8"),
            Key.Character("و", longPressHint = "9", uyghurHamzaDisplay = "ئو"),
            Key.Character("پ", longPressHint = "0"),
            Key.Character("ژ", longPressHint = "%")
        ))
        
        val row2 = KeyRow(listOf(
            Key.Character("ھ", longPressHint = "("),
            Key.Character("س", longPressHint = ")"),
            Key.Character("د", longPressHint = "#"),
            Key.Character("ا", longPressHint = "؛", uyghurHamzaDisplay = "ئا"),
            Key.Character("ە", longPressHint = "/", uyghurHamzaDisplay = "ئە"),
            Key.Character("ى", longPressHint = "*", uyghurHamzaDisplay = "ئى"),
            Key.Character("ق", longPressHint = "-"),
            Key.Character("ك", longPressHint = "+"),
            Key.Character("ل", longPressHint = "="),
            Key.Character("ف", longPressHint = "{"),
            Key.Character("گ", longPressHint = "}")
        ))
        
        // Ten letters at 1.0 plus Backspace at 1.1 make 11.1 units; here ۆ has its own hamza form
        // ئۆ, and the comma ، moves to long press on خ.
        val row3 = KeyRow(listOf(
            Key.Character("ز", longPressHint = "«"),
            Key.Character("ش", longPressHint = "»"),
            Key.Character("غ", longPressHint = "."),
            Key.Character("ۈ", longPressHint = "-", uyghurHamzaDisplay = "ئۈ"),
            Key.Character("ب", longPressHint = ":"),
            Key.Character("ن", longPressHint = "!"),
            Key.Character("م", longPressHint = "..."),
            Key.Character("خ", longPressHint = "،"),
            Key.Character("ج", longPressHint = "<"),
            Key.Character("ۆ", longPressHint = ">", uyghurHamzaDisplay = "ئۆ"),
            Key.Action.Backspace
        ), listOf(1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.1f))
        
        // ؟ takes the comma's slot; widths 1.0, 0.8, 3.5, 0.8, 1.25 sum to 7.35, giving Space a
        // larger share than in the 26-key bottom row.
        val row4 = KeyRow(listOf(
            Key.Action.SwitchToNumbers,
            Key.Character("؟", longPressHint = "!"),
            Key.Action.Space,
            Key.Character("ئ", longPressHint = "@"),
            Key.Action.DynamicEnter
        ), listOf(1.0f, 0.8f, 3.5f, 0.8f, 1.25f))
        
        return KeyboardLayout(listOf(row1, row2, row3, row4), KeyboardMode.LETTERS)
    }
    
    fun getNumbersLayout(): KeyboardLayout {
        return NumericKeyboardLayout.getNumericLayout()
    }
    
    /**
     * isUyghurAppLanguage defaults to false and is passed on with context unchanged.
     */
    fun getSymbolsLayout(context: android.content.Context, isUyghurAppLanguage: Boolean = false): KeyboardLayout {
        return SymbolKeyboardLayout.getSymbolLayout(context, isUyghurAppLanguage)
    }
    
}
