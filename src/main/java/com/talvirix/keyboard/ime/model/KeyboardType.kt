package com.talvirix.keyboard.ime.model

/**
 * Enum representing the type of keyboard currently active.
 */
enum class KeyboardType {
    ENGLISH,
    CHINESE,
    UYGHUR,
}
