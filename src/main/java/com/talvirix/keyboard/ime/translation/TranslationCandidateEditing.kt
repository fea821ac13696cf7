/*
 * Commits a chosen translation candidate or raw input into an immutable TranslationEditorState and
 * returns the new state. A Chinese commit replaces the composition range, or the selection when
 * there is none, and can reopen an empty composition at the caret. A Uyghur commit either inserts
 * at the caret with a leading separator or replaces the word being typed. Both Uyghur paths add a
 * trailing space.
 */
package com.talvirix.keyboard.ime.translation

internal fun commitChineseTranslationCandidate(
    editor: TranslationEditorState,
    selectedText: String,
    retainComposition: Boolean = false,
): TranslationEditorState {
    val range = editor.compositionRange
        ?: TranslationTextRange(editor.selectionStart, editor.selectionEnd)
    val replaced = editor.replaceRange(range, selectedText)
    // replaceRange clears compositionRange, so beginComposition here opens a new empty composition
    // at the collapsed caret.
    return if (retainComposition) replaced.beginComposition() else replaced
}

internal fun commitChineseTranslationRawInput(
    editor: TranslationEditorState,
    rawInput: String,
    appendSpace: Boolean,
): TranslationEditorState {
    val raw = "$rawInput${if (appendSpace) " " else ""}"
    return commitChineseTranslationCandidate(editor, raw)
}

internal fun commitUyghurTranslationCandidate(
    editor: TranslationEditorState,
    selectedText: String,
    wasAssociating: Boolean,
): TranslationEditorState = if (wasAssociating) {
    // getOrNull returns null at the start of the text, so a separator space is also prepended when
    // the caret is at offset 0.
    val previous = editor.text.getOrNull(editor.selectionStart - 1)
    val separator = if (previous?.isWhitespace() == true) "" else " "
    editor.replaceSelection("$separator$selectedText ")
} else {
    val range = if (editor.selectionStart != editor.selectionEnd) {
        TranslationTextRange(editor.selectionStart, editor.selectionEnd)
    } else {
        editor.wordBeforeCaret()?.range
            ?: TranslationTextRange(editor.selectionStart, editor.selectionEnd)
    }
    // Swallows one whitespace after the replaced word so the appended space does not double it.
    // For example, "ab c" with the caret at 2 replaces 0..3 with "xy ", giving "xy c".
    val targetEnd = if (editor.text.getOrNull(range.end)?.isWhitespace() == true) {
        range.end + 1
    } else {
        range.end
    }
    editor.replaceRange(range.copy(end = targetEnd), "$selectedText ")
}
