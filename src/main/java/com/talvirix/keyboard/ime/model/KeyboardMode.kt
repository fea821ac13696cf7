package com.talvirix.keyboard.ime.model

/** Current state of the keyboard UI. */
enum class KeyboardMode {
    LETTERS,
    LETTERS_SHIFT,
    LETTERS_CAPS,
    NUMBERS,
    SYMBOLS,
}
