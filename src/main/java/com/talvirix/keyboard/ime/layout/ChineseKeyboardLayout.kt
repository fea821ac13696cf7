/*
 * Builds the Chinese-mode keyboards as KeyboardLayout values made of four KeyRow rows. There is a
 * lowercase set tagged LETTERS, an uppercase set tagged LETTERS_SHIFT, and a numbers layout taken
 * from NumericKeyboardLayout. Each property has a custom getter, so every read builds new rows and
 * keys instead of returning a cached layout. The two letter getters repeat the same positions,
 * long-press hints and weights, so keeping them aligned means editing both.
 */
package com.talvirix.keyboard.ime.layout

import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyRow
import com.talvirix.keyboard.ime.model.KeyboardLayout
import com.talvirix.keyboard.ime.model.KeyboardMode

object ChineseKeyboardLayout {
    /**
     * Lowercase layout. Weighted row widths: row2 is 9.7, row3 is 1.25 + 7 + 1.25 = 9.5 and row4
     * is 1 + 1 + 4 + 1 + 1.25 = 8.25. row1 passes no weights, so its sizing is left to KeyRow.
     */
    val lettersLayout: KeyboardLayout
        get() {
            // The top row carries the digits 1 to 0 as longPressHint, in keyboard order. It passes
            // no weights.
            val row1 = KeyRow(
                listOf(
                    Key.Character("q", longPressHint = "1"),
                    Key.Character("w", longPressHint = "2"),
                    Key.Character("e", longPressHint = "3"),
                    Key.Character("r", longPressHint = "4"),
                    Key.Character("t", longPressHint = "5"),
                    Key.Character("y", longPressHint = "6"),
                    Key.Character("u", longPressHint = "7"),
                    Key.Character("i", longPressHint = "8"),
                    Key.Character("o", longPressHint = "9"),
                    Key.Character("p", longPressHint = "0")
                )
            )
            // Key.Empty spacers at 0.35 each inset the nine letters, so widths total 9 + 0.7 =
            // 9.7. weights pairs with keys by position, so both lists hold 11 entries and
            // must change together.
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
            // Shift comes first and Backspace last, each at 1.25, around seven letters with
            // punctuation hints. That makes 9 keys matched by 9 weights.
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
            // Space gets weight 4, four times a plain key. The middle-dot key sets output to its
            // own label character. The 。 key shows ， as its long-press hint and passes no
            // longPressOutput.
            val row4 = KeyRow(
                listOf(
                    Key.Action.SwitchToNumbers,
                    Key.Character("·", output = "·"),
                    Key.Action.Space,
                    Key.Character("。", longPressHint = "，"),
                    Key.Action.DynamicEnter
                ),
                weights = listOf(1f, 1f, 4f, 1f, 1.25f)
            )
            // Rows are listed in the order built, row1 first. The LETTERS tag is what sets this
            // value apart from lettersShiftLayout.
            return KeyboardLayout(listOf(row1, row2, row3, row4), KeyboardMode.LETTERS)
        }

    /**
     * Uppercase counterpart tagged LETTERS_SHIFT. Rows 1 to 3 keep the lowercase hints and weights
     * but use capital labels.
     */
    val lettersShiftLayout: KeyboardLayout
        get() {
            // Same digit hints as the lowercase top row, and likewise no weights.
            val row1 = KeyRow(
                listOf(
                    Key.Character("Q", longPressHint = "1"),
                    Key.Character("W", longPressHint = "2"),
                    Key.Character("E", longPressHint = "3"),
                    Key.Character("R", longPressHint = "4"),
                    Key.Character("T", longPressHint = "5"),
                    Key.Character("Y", longPressHint = "6"),
                    Key.Character("U", longPressHint = "7"),
                    Key.Character("I", longPressHint = "8"),
                    Key.Character("O", longPressHint = "9"),
                    Key.Character("P", longPressHint = "0")
                )
            )
            // Same 0.35 spacers and 11 weights as the lowercase row2, so both lists must still
            // change together.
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
            // Same 1.25 / 1 / 1.25 split and the same punctuation hints as the lowercase row3.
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
            // Where the lowercase bottom row has the middle-dot key, this row has a plain "," with
            // no output argument. The other four keys and all five weights match.
            val row4 = KeyRow(
                listOf(
                    Key.Action.SwitchToNumbers,
                    Key.Character(","),
                    Key.Action.Space,
                    Key.Character("。", longPressHint = "，"),
                    Key.Action.DynamicEnter
                ),
                weights = listOf(1f, 1f, 4f, 1f, 1.25f)
            )
            // Tagged LETTERS_SHIFT so the caller can tell it from the lowercase set, whose rows
            // otherwise have the same shape.
            return KeyboardLayout(listOf(row1, row2, row3, row4), KeyboardMode.LETTERS_SHIFT)
        }

    /**
     * Delegates to NumericKeyboardLayout on each read. This is the same call
     * EnglishKeyboardLayout.numbersLayout makes, so both languages get their numbers layout from
     * one source.
     */
    val numbersLayout: KeyboardLayout
        get() = NumericKeyboardLayout.getNumericLayout()
}
