/*
 * Lists the two icons a Chinese layout option can show: keyboard or edit.
 */
package com.talvirix.keyboard.ime.ui.xml.model

enum class XmlChineseLayoutIcon {
    KEYBOARD,
    EDIT,
}
