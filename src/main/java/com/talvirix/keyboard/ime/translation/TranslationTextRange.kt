package com.talvirix.keyboard.ime.translation

/**
 * A span of the translation editor text, start inclusive and end exclusive.
 */
internal data class TranslationTextRange(
    val start: Int,
    val end: Int,
)
