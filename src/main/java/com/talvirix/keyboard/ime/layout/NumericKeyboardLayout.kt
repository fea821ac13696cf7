/*
 * Builds the numeric keypad as four rows, with digits 1 to 9 in a three-column grid. The
 * right-hand ends of the first three rows hold Backspace, * and a space key. The bottom row holds
 * the letter and symbol switches, 0, the decimal point and Enter. A separate list of arithmetic
 * and other symbols sits outside the returned layout.
 */
package com.talvirix.keyboard.ime.layout

import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyRow
import com.talvirix.keyboard.ime.model.KeyboardLayout
import com.talvirix.keyboard.ime.model.KeyboardMode

object NumericKeyboardLayout {

    /**
     * Builds new rows and keys on every call. The first three rows hold four keys each and the
     * bottom row holds five, so rows are not all the same width.
     */
    fun getNumericLayout(): KeyboardLayout {
        val firstRow = KeyRow(
            listOf(
                Key.Character("1", "1"),
                Key.Character("2", "2"),
                Key.Character("3", "3"),
                Key.Action.Backspace
            )
        )

        val secondRow = KeyRow(
            listOf(
                Key.Character("4", "4"),
                Key.Character("5", "5"),
                Key.Character("6", "6"),
                Key.Character("*", "*")
            )
        )

        val thirdRow = KeyRow(
            listOf(
                Key.Character("7", "7"),
                Key.Character("8", "8"),
                Key.Character("9", "9"),
                Key.Action.SimpleSpace
            )
        )

        val fourthRow = KeyRow(
            listOf(
                Key.Action.SwitchToLetters,
                Key.Action.SwitchToSymbols,
                Key.Character("0", "0"),
                Key.Character(".", "."),
                Key.Action.Enter
            )
        )

        // Rows are listed top to bottom, and the layout is tagged with the numbers mode.
        return KeyboardLayout(
            rows = listOf(firstRow, secondRow, thirdRow, fourthRow),
            mode = KeyboardMode.NUMBERS
        )
    }

    /**
     * This list is not part of the rows returned by getNumericLayout, so callers must place it
     * themselves.
     */
    val leftColumnSymbols = listOf(
        Key.Character("-", "-"),
        Key.Character("+", "+"),
        Key.Character("×", "×"),
        Key.Character("÷", "÷"),
        Key.Character("=", "="),
        Key.Character("%", "%"),
        Key.Character("@", "@")
    )
}
