/*
 * Pairs a word's text with its range in the editor text.
 */
package com.talvirix.keyboard.ime.translation

internal data class TranslationWord(
    val text: String,
    val range: TranslationTextRange,
)
