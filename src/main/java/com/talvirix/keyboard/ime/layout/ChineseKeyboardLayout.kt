package com.talvirix.keyboard.ime.layout

import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyRow
import com.talvirix.keyboard.ime.model.KeyboardLayout
import com.talvirix.keyboard.ime.model.KeyboardMode

/**
 * Every getter builds a fresh KeyboardLayout on each access, so callers get new lists each time
 * rather than a shared instance.
 */
object ChineseKeyboardLayout {
    val lettersLayout: KeyboardLayout
        get() {
            // The top row carries the digits 1 to 0 as numericHint, in keyboard order. It passes
            // no relativeWidths.
            val row1 = KeyRow(
                listOf(
                    Key.Character("q", numericHint = "1"),
                    Key.Character("w", numericHint = "2"),
                    Key.Character("e", numericHint = "3"),
                    Key.Character("r", numericHint = "4"),
                    Key.Character("t", numericHint = "5"),
                    Key.Character("y", numericHint = "6"),
                    Key.Character("u", numericHint = "7"),
                    Key.Character("i", numericHint = "8"),
                    Key.Character("o", numericHint = "9"),
                    Key.Character("p", numericHint = "0")
                )
            )
            // Key.Empty spacers at 0.35 each inset the nine letters, so widths total 9 + 0.7 =
            // 9.7. relativeWidths pairs with keys by position, so both lists hold 11 entries and
            // must change together.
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
            // Shift and Backspace take 1.25 each around seven letters: 7 + 2.5 = 9.5 units.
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
            // The bottom row uses Chinese punctuation: the ideographic full stop, with the
            // full-width comma as its hint. Space is the widest key: 1 + 1 + 4 + 1 + 1.25 = 8.25
            // units.
            val row4 = KeyRow(
                listOf(
                    Key.Action.SwitchToNumbers,
                    Key.Character("·", spaceLabel = "·"),
                    Key.Action.Space,
                    Key.Character("。", numericHint = "，"),
                    Key.Action.DynamicEnter
                ),
                relativeWidths = listOf(1f, 1f, 4f, 1f, 1.25f)
            )
            // The mode tag is LETTERS here and LETTERS_SHIFT in the shifted twin. The two getters
            // otherwise mirror each other row for row.
            return KeyboardLayout(listOf(row1, row2, row3, row4), KeyboardMode.LETTERS)
        }

    val lettersShiftLayout: KeyboardLayout
        get() {
            val row1 = KeyRow(
                listOf(
                    Key.Character("Q", numericHint = "1"),
                    Key.Character("W", numericHint = "2"),
                    Key.Character("E", numericHint = "3"),
                    Key.Character("R", numericHint = "4"),
                    Key.Character("T", numericHint = "5"),
                    Key.Character("Y", numericHint = "6"),
                    Key.Character("U", numericHint = "7"),
                    Key.Character("I", numericHint = "8"),
                    Key.Character("O", numericHint = "9"),
                    Key.Character("P", numericHint = "0")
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
            // Unlike the unshifted row4, the key left of space here is a plain ',' with no
            // spaceLabel.
            val row4 = KeyRow(
                listOf(
                    Key.Action.SwitchToNumbers,
                    Key.Character(","),
                    Key.Action.Space,
                    Key.Character("。", numericHint = "，"),
                    Key.Action.DynamicEnter
                ),
                relativeWidths = listOf(1f, 1f, 4f, 1f, 1.25f)
            )
            return KeyboardLayout(listOf(row1, row2, row3, row4), KeyboardMode.LETTERS_SHIFT)
        }

    /**
     * This is the same numeric layout English uses, read from NumericKeyboardLayout on every
     * access.
     */
    val numbersLayout: KeyboardLayout
        get() = NumericKeyboardLayout.numericLayout
}
