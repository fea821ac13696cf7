/*
 * Five control actions: switch to pinyin or symbols, space, backspace, and enter.
 */
package com.talvirix.keyboard.ime.ui.xml.model

enum class XmlHandwritingControlAction {
    SWITCH_TO_PINYIN,
    SWITCH_TO_SYMBOLS,
    SPACE,
    BACKSPACE,
    ENTER
}
