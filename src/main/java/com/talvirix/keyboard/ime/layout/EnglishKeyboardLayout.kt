package com.talvirix.keyboard.ime.layout

import android.content.Context
import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyRow
import com.talvirix.keyboard.ime.model.KeyboardLayout
import com.talvirix.keyboard.ime.model.KeyboardMode

/**
 * Each getter rebuilds its layout on every access. The row2 and row3 hints match
 * ChineseKeyboardLayout.
 */
object EnglishKeyboardLayout {
    val lettersLayout: KeyboardLayout
        get() {
            // Only e, u and o carry a hint. It is the umlaut variant, given as both numericHint
            // and spaceLabelOverride, so the two name the same letter. The other top keys pass
            // neither, unlike the digit hints in ChineseKeyboardLayout.
            val row1 = KeyRow(
                listOf(
                    Key.Character("q"),
                    Key.Character("w"),
                    Key.Character("e", numericHint = "ë", spaceLabelOverride = "ë"),
                    Key.Character("r"),
                    Key.Character("t"),
                    Key.Character("y"),
                    Key.Character("u", numericHint = "ü", spaceLabelOverride = "ü"),
                    Key.Character("i"),
                    Key.Character("o", numericHint = "ö", spaceLabelOverride = "ö"),
                    Key.Character("p")
                )
            )
            // Key.Empty spacers 0.35 wide on both ends inset the nine letters (9 + 0.7 = 9.7
            // units). relativeWidths must keep one entry per key, 11 here.
            val row2 = KeyRow(
                listOf(
                    Key.Empty,
                    Key.Character("a", numericHint = "!"),
                    Key.Character("s", numericHint = "@"),
                    Key.Character("d", numericHint = "#"),
                    Key.Character("f", numericHint = "$"),
                    Key.Character("g", numericHint = "%"),
                    Key.Character("h", numericHint = "&"),
                    Key.Character("j", numericHint = "*"),
                    Key.Character("k", numericHint = "("),
                    Key.Character("l", numericHint = ")"),
                    Key.Empty
                ),
                relativeWidths = listOf(0.35f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 0.35f)
            )
            // Shift and Backspace at 1.25 flank seven letters: 7 + 2.5 = 9.5 units.
            val row3 = KeyRow(
                listOf(
                    Key.Action.Shift,
                    Key.Character("z", numericHint = "'"),
                    Key.Character("x", numericHint = "/"),
                    Key.Character("c", numericHint = "-"),
                    Key.Character("v", numericHint = "_"),
                    Key.Character("b", numericHint = ":"),
                    Key.Character("n", numericHint = ";"),
                    Key.Character("m", numericHint = "?"),
                    Key.Action.Backspace
                ),
                relativeWidths = listOf(1.25f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1.25f)
            )
            // An ASCII comma and period sit around a space 4 wide: 1 + 1 + 4 + 1 + 1.25 = 8.25
            // units.
            val row4 = KeyRow(
                listOf(
                    Key.Action.SwitchToNumbers,
                    Key.Character(","),
                    Key.Action.Space,
                    Key.Character("."),
                    Key.Action.DynamicEnter
                ),
                relativeWidths = listOf(1f, 1f, 4f, 1f, 1.25f)
            )
            return KeyboardLayout(listOf(row1, row2, row3, row4), KeyboardMode.LETTERS)
        }

    val lettersShiftLayout: KeyboardLayout
        get() {
            // The shifted row pairs uppercase letters with the uppercase umlaut forms Ë, Ü and Ö.
            val row1 = KeyRow(
                listOf(
                    Key.Character("Q"),
                    Key.Character("W"),
                    Key.Character("E", numericHint = "Ë", spaceLabelOverride = "Ë"),
                    Key.Character("R"),
                    Key.Character("T"),
                    Key.Character("Y"),
                    Key.Character("U", numericHint = "Ü", spaceLabelOverride = "Ü"),
                    Key.Character("I"),
                    Key.Character("O", numericHint = "Ö", spaceLabelOverride = "Ö"),
                    Key.Character("P")
                )
            )
            val row2 = KeyRow(
                listOf(
                    Key.Empty,
                    Key.Character("A", numericHint = "!"),
                    Key.Character("S", numericHint = "@"),
                    Key.Character("D", numericHint = "#"),
                    Key.Character("F", numericHint = "$"),
                    Key.Character("G", numericHint = "%"),
                    Key.Character("H", numericHint = "&"),
                    Key.Character("J", numericHint = "*"),
                    Key.Character("K", numericHint = "("),
                    Key.Character("L", numericHint = ")"),
                    Key.Empty
                ),
                relativeWidths = listOf(0.35f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 0.35f)
            )
            val row3 = KeyRow(
                listOf(
                    Key.Action.Shift,
                    Key.Character("Z", numericHint = "'"),
                    Key.Character("X", numericHint = "/"),
                    Key.Character("C", numericHint = "-"),
                    Key.Character("V", numericHint = "_"),
                    Key.Character("B", numericHint = ":"),
                    Key.Character("N", numericHint = ";"),
                    Key.Character("M", numericHint = "?"),
                    Key.Action.Backspace
                ),
                relativeWidths = listOf(1.25f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1.25f)
            )
            // This is the same bottom row as unshifted, since case does not change ',' or '.'.
            val row4 = KeyRow(
                listOf(
                    Key.Action.SwitchToNumbers,
                    Key.Character(","),
                    Key.Action.Space,
                    Key.Character("."),
                    Key.Action.DynamicEnter
                ),
                relativeWidths = listOf(1f, 1f, 4f, 1f, 1.25f)
            )
            return KeyboardLayout(listOf(row1, row2, row3, row4), KeyboardMode.LETTERS_SHIFT)
        }

    val numbersLayout: KeyboardLayout
        get() = NumericKeyboardLayout.numericLayout

    /**
     * This delegates to SymbolKeyboardLayout. isUyghurAppLanguage defaults to false, so callers
     * that omit it pass false.
     */
    fun getSymbolsLayout(
        context: Context,
        isUyghurAppLanguage: Boolean = false
    ): KeyboardLayout {
        return SymbolKeyboardLayout.getSymbolLayout(context, isUyghurAppLanguage)
    }
}
