/*
 * Classifies keys as character, action, symbol-tab or empty.
 */
package com.talvirix.keyboard.ime.ui.xml.model

enum class XmlKeyKind {
    CHARACTER,
    ACTION,
    SYMBOL_TAB,
    EMPTY,
}
