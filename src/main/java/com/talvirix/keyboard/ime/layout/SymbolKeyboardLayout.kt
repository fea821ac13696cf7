/*
 * Builds the symbol keyboard from three rows of punctuation, chosen by the selected tab, above a
 * bottom row. The bottom row holds a switch-to-numbers key, one tab key per symbol set and
 * Backspace. The tab index both picks which row triple getSymbolRowsByTab returns and marks which
 * tab key is selected, so switching sets means rebuilding the layout with another index. Tab
 * labels come from string resources through the given Context, and individual keys may carry a
 * pairedClose string or a long-press hint with its output.
 */
package com.talvirix.keyboard.ime.layout

import android.content.Context

import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyRow
import com.talvirix.keyboard.ime.model.KeyboardLayout
import com.talvirix.keyboard.ime.model.KeyboardMode

object SymbolKeyboardLayout {

    fun getSymbolLayout(
        context: Context,
        isUyghurAppLanguage: Boolean = false,
        selectedTabIndex: Int = TAB_UYGHUR
    ): KeyboardLayout {
        // Any index other than TAB_CHINESE or TAB_ENGLISH, such as -1 or 5, falls back to the
        // Uyghur rows while leaving no tab key marked selected.
        val rowTriple = getSymbolRowsByTab(selectedTabIndex)
        val tabs = listOf(
            createTabKey(context, R.string.symbol_tab_uyghur, TAB_UYGHUR, selectedTabIndex),
            createTabKey(context, R.string.symbol_tab_chinese, TAB_CHINESE, selectedTabIndex),
            createTabKey(context, R.string.symbol_tab_english, TAB_ENGLISH, selectedTabIndex)
        )

        // The bottom row holds five keys: SwitchToNumbers, the Uyghur, Chinese and English tabs in
        // that order, then Backspace, appended as a single element with List plus.
        val bottomRow = KeyRow(
            listOf(Key.Action.SwitchToNumbers) + tabs + Key.Action.Backspace
        )

        return KeyboardLayout(
            rows = listOf(rowTriple.first, rowTriple.second, rowTriple.third, bottomRow),
            mode = KeyboardMode.SYMBOLS
        )
    }

    private fun createTabKey(
        context: Context,
        stringResId: Int,
        tabIndex: Int,
        selectedTabIndex: Int
    ): Key {
        // The label is resolved from resources on every build, so it follows the Context's current
        // configuration.
        val label = context.getString(stringResId)
        return Key.SymbolTab(
            tabIndex = tabIndex,
            displayText = label,
            isSelected = tabIndex == selectedTabIndex
        )
    }

    /**
     * The else branch covers TAB_UYGHUR and every unknown index.
     */
    private fun getSymbolRowsByTab(selectedTabIndex: Int): Triple<KeyRow, KeyRow, KeyRow> {
        return when (selectedTabIndex) {
            TAB_CHINESE -> getChineseSymbols()
            TAB_ENGLISH -> getEnglishSymbols()
            else -> getUyghurSymbols()
        }
    }

    /**
     * Uyghur set, with eleven keys in each row. The apostrophe key names itself as its
     * pairedClose.
     */
    private fun getUyghurSymbols(): Triple<KeyRow, KeyRow, KeyRow> {
        val firstRow = KeyRow(
            listOf(
                Key.Character("؟", "؟"),
                Key.Character("؛", "؛"),
                Key.Character("،", "،"),
                Key.Character(".", "."),
                Key.Character("ـ", "ـ"),
                Key.Character("...", "..."),
                Key.Character(":", ":"),
                Key.Character("!", "!"),
                Key.Character("@", "@"),
                Key.Character("~", "~"),
                Key.Character("'", "'", pairedClose = "'")
            )
        )

        // Each opener carries its matching closer as pairedClose, while the closer keys carry
        // none. The double quote pairs with itself.
        val secondRow = KeyRow(
            listOf(
                Key.Character("(", "(", pairedClose = ")"),
                Key.Character(")", ")"),
                Key.Character("[", "[", pairedClose = "]"),
                Key.Character("]", "]"),
                Key.Character("{", "{", pairedClose = "}"),
                Key.Character("}", "}"),
                Key.Character("«", "«", pairedClose = "»"),
                Key.Character("»", "»"),
                Key.Character("<", "<", pairedClose = ">"),
                Key.Character(">", ">"),
                Key.Character("\"", "\"", pairedClose = "\"")
            )
        )

        // Only five keys here (%, &, |, = and *) define a long-press alternative, and each uses
        // the same string for hint and output. The currency keys at the end have none.
        val thirdRow = KeyRow(
            listOf(
                Key.Character("^", "^"),
                Key.Character("#", "#"),
                Key.Character("%", "%", longPressHint = "‰", longPressOutput = "‰"),
                Key.Character("&", "&", longPressHint = "z", longPressOutput = "z"),
                Key.Character("|", "|", longPressHint = "÷", longPressOutput = "÷"),
                Key.Character("=", "=", longPressHint = "≠", longPressOutput = "≠"),
                Key.Character("*", "*", longPressHint = "×", longPressOutput = "×"),
                Key.Character("$", "$"),
                Key.Character("￡", "￡"),
                Key.Character("€", "€"),
                Key.Character("￥", "￥")
            )
        )

        return Triple(firstRow, secondRow, thirdRow)
    }

    /**
     * Chinese set, with ten keys per row. Every key in all three rows has a long-press alternative
     * whose hint equals its output. The two quote keys, written as Unicode escapes, long-press to
     * and pair with their closing forms.
     */
    private fun getChineseSymbols(): Triple<KeyRow, KeyRow, KeyRow> {
        val firstRow = KeyRow(
            listOf(
                Key.Character("·", "·", longPressHint = "`", longPressOutput = "`"),
                Key.Character("，", "，", longPressHint = ".", longPressOutput = "."),
                Key.Character("。", "。", longPressHint = "•", longPressOutput = "•"),
                Key.Character("？", "？", longPressHint = "?", longPressOutput = "?"),
                Key.Character("！", "！", longPressHint = "!", longPressOutput = "!"),
                Key.Character("：", "：", longPressHint = "@", longPressOutput = "@"),
                Key.Character("、", "、", longPressHint = "\\", longPressOutput = "\\"),
                Key.Character("……", "……", longPressHint = "%", longPressOutput = "%"),
                Key.Character("\u201C", "\u201C", longPressHint = "\u201D", longPressOutput = "\u201D", pairedClose = "\u201D"),
                Key.Character("\u2018", "\u2018", longPressHint = "\u2019", longPressOutput = "\u2019", pairedClose = "\u2019")
            )
        )

        // The first nine keys are openers that both long-press to their closer and set it as
        // pairedClose. The last key, *, has no pair.
        val secondRow = KeyRow(
            listOf(
                Key.Character("（", "（", longPressHint = "）", longPressOutput = "）", pairedClose = "）"),
                Key.Character("《", "《", longPressHint = "》", longPressOutput = "》", pairedClose = "》"),
                Key.Character("〈", "〈", longPressHint = "〉", longPressOutput = "〉", pairedClose = "〉"),
                Key.Character("〔", "〔", longPressHint = "〕", longPressOutput = "〕", pairedClose = "〕"),
                Key.Character("[", "[", longPressHint = "]", longPressOutput = "]", pairedClose = "]"),
                Key.Character("【", "【", longPressHint = "】", longPressOutput = "】", pairedClose = "】"),
                Key.Character("{", "{", longPressHint = "}", longPressOutput = "}", pairedClose = "}"),
                Key.Character("<", "<", longPressHint = ">", longPressOutput = ">", pairedClose = ">"),
                Key.Character("(", "(", longPressHint = ")", longPressOutput = ")", pairedClose = ")"),
                Key.Character("*", "*", longPressHint = "&", longPressOutput = "&")
            )
        )

        // Several outputs here are longer than one character. For example, tapping —— inserts two
        // characters, and long-pressing . inserts two dots.
        val thirdRow = KeyRow(
            listOf(
                Key.Character("；", "；", longPressHint = ":", longPressOutput = ":"),
                Key.Character("～", "～", longPressHint = "^", longPressOutput = "^"),
                Key.Character("#", "#", longPressHint = "$", longPressOutput = "$"),
                Key.Character("￥", "￥", longPressHint = "%", longPressOutput = "%"),
                Key.Character("+", "+", longPressHint = "=", longPressOutput = "="),
                Key.Character("－", "－", longPressHint = "_", longPressOutput = "_"),
                Key.Character("——", "——", longPressHint = "-", longPressOutput = "-"),
                Key.Character(".", ".", longPressHint = "..", longPressOutput = ".."),
                Key.Character("•", "•", longPressHint = "\\", longPressOutput = "\\"),
                Key.Character("@", "@", longPressHint = "&", longPressOutput = "&")
            )
        )

        return Triple(firstRow, secondRow, thirdRow)
    }

    /**
     * English set, with twelve keys per row and no long-press alternatives anywhere.
     */
    private fun getEnglishSymbols(): Triple<KeyRow, KeyRow, KeyRow> {
        val firstRow = KeyRow(
            listOf(
                Key.Character(",", ","),
                Key.Character(".", "."),
                Key.Character("?", "?"),
                Key.Character("!", "!"),
                Key.Character(":", ":"),
                Key.Character("/", "/"),
                Key.Character("@", "@"),
                Key.Character("...", "..."),
                Key.Character("\"", "\"", pairedClose = "\""),
                Key.Character(";", ";"),
                Key.Character("'", "'", pairedClose = "'"),
                Key.Character("~", "~")
            )
        )

        // The (), <>, [] and {} keys type only the opener but carry the closer as pairedClose, so
        // their label differs from their output. The single ( and < keys carry the same
        // pairedClose, so each such key differs from its pair key only in label.
        val secondRow = KeyRow(
            listOf(
                Key.Character("()", "(", pairedClose = ")"),
                Key.Character("<>", "<", pairedClose = ">"),
                Key.Character("(", "(", pairedClose = ")"),
                Key.Character(")", ")"),
                Key.Character("[]", "[", pairedClose = "]"),
                Key.Character("{}", "{", pairedClose = "}"),
                Key.Character("<", "<", pairedClose = ">"),
                Key.Character(">", ">"),
                Key.Character("*", "*"),
                Key.Character("&", "&"),
                Key.Character("[", "[", pairedClose = "]"),
                Key.Character("]", "]")
            )
        )

        // The { key here has the same output and pairedClose as the {} key in the row above.
        val thirdRow = KeyRow(
            listOf(
                Key.Character("`", "`"),
                Key.Character("#", "#"),
                Key.Character("$", "$"),
                Key.Character("%", "%"),
                Key.Character("^", "^"),
                Key.Character("_", "_"),
                Key.Character("+", "+"),
                Key.Character("-", "-"),
                Key.Character("=", "="),
                Key.Character("{", "{", pairedClose = "}"),
                Key.Character("}", "}"),
                Key.Character("|", "|")
            )
        )

        return Triple(firstRow, secondRow, thirdRow)
    }

    /**
     * These values are matched both by getSymbolRowsByTab and by each tab key's isSelected check,
     * so they must stay distinct for the selected rows and the highlighted tab to agree.
     */
    const val TAB_UYGHUR = 0
    const val TAB_CHINESE = 1
    const val TAB_ENGLISH = 2
}
