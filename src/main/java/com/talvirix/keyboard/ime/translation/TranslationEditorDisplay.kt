/*
 * Immutable snapshot of the shown text, selection and revision.
 */
package com.talvirix.keyboard.ime.translation

data class TranslationEditorDisplay(
    val text: String,
    val selectionStart: Int,
    val selectionEnd: Int,
    val revision: Long,
)
