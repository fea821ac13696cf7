package com.talvirix.keyboard.ime.model

/** Represents a complete keyboard layout for a specific mode. */
data class KeyboardLayout(
    val rows: List<KeyRow>,
    val mode: KeyboardMode,
)
