/*
 * Names keyboard host implementations by stable string; fromName matches exactly and returns
 * XML_VIEW for null or unknown names.
 */
package com.talvirix.keyboard.ime.ui.host

enum class ImeKeyboardHostMode(val stableName: String) {
    XML_VIEW("xml"),
    COMPOSE("compose");

    companion object {
        val defaultMode: ImeKeyboardHostMode = XML_VIEW

        fun fromName(value: String?): ImeKeyboardHostMode {
            return entries.firstOrNull { it.stableName == value } ?: defaultMode
        }
    }
}
