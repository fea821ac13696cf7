/*
 * Builds the English keyboards as four-row KeyboardLayout values: lowercase tagged LETTERS and
 * uppercase tagged LETTERS_SHIFT. Numbers are handed off to NumericKeyboardLayout and symbols to
 * SymbolKeyboardLayout. Every property uses a custom getter, so each read constructs fresh rows.
 * Only getSymbolsLayout takes input, a Context and a language flag, and it forwards both
 * unchanged. The two letter getters mirror each other key for key, so an edit to one row has to be
 * repeated in the other for shift switching to keep positions and hints consistent.
 */
package com.talvirix.keyboard.ime.layout

import android.content.Context
import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyRow
import com.talvirix.keyboard.ime.model.KeyboardLayout
import com.talvirix.keyboard.ime.model.KeyboardMode

object EnglishKeyboardLayout {
    /**
     * Lowercase layout. Weighted widths: row2 is 9.7, row3 is 9.5 and row4 is 8.25. row1 passes no
     * weights.
     */
    val lettersLayout: KeyboardLayout
        get() {
            // Only e, u and o carry a hint. It is the umlaut variant, given as both longPressHint
            // and longPressOutput, so the two name the same letter. The other top keys pass
            // neither, unlike the digit hints in ChineseKeyboardLayout.
            val row1 = KeyRow(
                listOf(
                    Key.Character("q"),
                    Key.Character("w"),
                    Key.Character("e", longPressHint = "ë", longPressOutput = "ë"),
                    Key.Character("r"),
                    Key.Character("t"),
                    Key.Character("y"),
                    Key.Character("u", longPressHint = "ü", longPressOutput = "ü"),
                    Key.Character("i"),
                    Key.Character("o", longPressHint = "ö", longPressOutput = "ö"),
                    Key.Character("p")
                )
            )
            // Key.Empty spacers 0.35 wide on both ends inset the nine letters (9 + 0.7 = 9.7
            // units). weights must keep one entry per key, 11 here.
            val row2 = KeyRow(
                listOf(
                    Key.Empty,
                    Key.Character("a", longPressHint = "!"),
                    Key.Character("s", longPressHint = "@"),
                    Key.Character("d", longPressHint = "#"),
                    Key.Character("f", longPressHint = "$"),
                    Key.Character("g", longPressHint = "%"),
                    Key.Character("h", longPressHint = "&"),
                    Key.Character("j", longPressHint = "*"),
                    Key.Character("k", longPressHint = "("),
                    Key.Character("l", longPressHint = ")"),
                    Key.Empty
                ),
                weights = listOf(0.35f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 0.35f)
            )
            // Shift and Backspace are each 1.25 wide around seven letters. The letters carry the
            // same punctuation hints as the Chinese row3, so long-press symbols sit on the same
            // keys in both languages.
            val row3 = KeyRow(
                listOf(
                    Key.Action.Shift,
                    Key.Character("z", longPressHint = "'"),
                    Key.Character("x", longPressHint = "/"),
                    Key.Character("c", longPressHint = "-"),
                    Key.Character("v", longPressHint = "_"),
                    Key.Character("b", longPressHint = ":"),
                    Key.Character("n", longPressHint = ";"),
                    Key.Character("m", longPressHint = "?"),
                    Key.Action.Backspace
                ),
                weights = listOf(1.25f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1.25f)
            )
            // The bottom row uses ASCII comma and period, with space at weight 4. Neither
            // punctuation key has a long-press hint, unlike the 。 key in the Chinese layout.
            val row4 = KeyRow(
                listOf(
                    Key.Action.SwitchToNumbers,
                    Key.Character(","),
                    Key.Action.Space,
                    Key.Character("."),
                    Key.Action.DynamicEnter
                ),
                weights = listOf(1f, 1f, 4f, 1f, 1.25f)
            )
            // The LETTERS tag marks this as the unshifted set. The shifted getter returns the same
            // row shapes under LETTERS_SHIFT.
            return KeyboardLayout(listOf(row1, row2, row3, row4), KeyboardMode.LETTERS)
        }

    /**
     * Uppercase twin. The umlaut variants become capitals too, so long-pressing E gives Ë rather
     * than ë.
     */
    val lettersShiftLayout: KeyboardLayout
        get() {
            // The same three keys carry hints as in the lowercase row, now with Ë, Ü and Ö as both
            // hint and output. The other seven keys still pass neither.
            val row1 = KeyRow(
                listOf(
                    Key.Character("Q"),
                    Key.Character("W"),
                    Key.Character("E", longPressHint = "Ë", longPressOutput = "Ë"),
                    Key.Character("R"),
                    Key.Character("T"),
                    Key.Character("Y"),
                    Key.Character("U", longPressHint = "Ü", longPressOutput = "Ü"),
                    Key.Character("I"),
                    Key.Character("O", longPressHint = "Ö", longPressOutput = "Ö"),
                    Key.Character("P")
                )
            )
            // Spacer weights, the 11-entry weights list and the hint symbols are unchanged from
            // the lowercase row2.
            val row2 = KeyRow(
                listOf(
                    Key.Empty,
                    Key.Character("A", longPressHint = "!"),
                    Key.Character("S", longPressHint = "@"),
                    Key.Character("D", longPressHint = "#"),
                    Key.Character("F", longPressHint = "$"),
                    Key.Character("G", longPressHint = "%"),
                    Key.Character("H", longPressHint = "&"),
                    Key.Character("J", longPressHint = "*"),
                    Key.Character("K", longPressHint = "("),
                    Key.Character("L", longPressHint = ")"),
                    Key.Empty
                ),
                weights = listOf(0.35f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 0.35f)
            )
            // Only the letter labels are capitalised. The hints and the 1.25 Shift and Backspace
            // weights match the lowercase row3.
            val row3 = KeyRow(
                listOf(
                    Key.Action.Shift,
                    Key.Character("Z", longPressHint = "'"),
                    Key.Character("X", longPressHint = "/"),
                    Key.Character("C", longPressHint = "-"),
                    Key.Character("V", longPressHint = "_"),
                    Key.Character("B", longPressHint = ":"),
                    Key.Character("N", longPressHint = ";"),
                    Key.Character("M", longPressHint = "?"),
                    Key.Action.Backspace
                ),
                weights = listOf(1.25f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1.25f)
            )
            // Identical to the lowercase bottom row, because comma and period have no shifted form
            // here.
            val row4 = KeyRow(
                listOf(
                    Key.Action.SwitchToNumbers,
                    Key.Character(","),
                    Key.Action.Space,
                    Key.Character("."),
                    Key.Action.DynamicEnter
                ),
                weights = listOf(1f, 1f, 4f, 1f, 1.25f)
            )
            return KeyboardLayout(listOf(row1, row2, row3, row4), KeyboardMode.LETTERS_SHIFT)
        }

    /**
     * Shares NumericKeyboardLayout with the Chinese layout, so English and Chinese number pads
     * come from the same call.
     */
    val numbersLayout: KeyboardLayout
        get() = NumericKeyboardLayout.getNumericLayout()

    /**
     * Among the shown layouts, only English exposes a symbols getter. isUyghurAppLanguage defaults
     * to false, so callers that omit it get the non-Uyghur variant. context is not read here, only
     * passed on to SymbolKeyboardLayout.
     */
    fun getSymbolsLayout(
        context: Context,
        isUyghurAppLanguage: Boolean = false
    ): KeyboardLayout {
        return SymbolKeyboardLayout.getSymbolLayout(context, isUyghurAppLanguage)
    }
}
