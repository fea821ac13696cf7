package com.talvirix.keyboard.ime.model

/**
 * Enum representing the Uyghur keyboard layout type.
 */
enum class UyghurLayoutType {
    LAYOUT_26,
    LAYOUT_32,
}
