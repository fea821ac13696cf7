/*
 * Lists the named actions a key spec can carry: editing, cursor moves, layout and language
 * switches, and hiding, with NONE as the empty case.
 */
package com.talvirix.keyboard.ime.ui.xml.model

enum class XmlKeyAction {
    NONE,
    BACKSPACE,
    ENTER,
    SPACE,
    SHIFT,
    SWITCH_TO_NUMBERS,
    SWITCH_TO_LETTERS,
    SWITCH_TO_SYMBOLS,
    SWITCH_LANGUAGE,
    SWITCH_LANGUAGE_NUMERIC,
    HIDE_KEYBOARD,
    LEFT_ARROW,
    RIGHT_ARROW,
    SIMPLE_SPACE,
    CAPS_LOCK,
    DYNAMIC_ENTER,
}
