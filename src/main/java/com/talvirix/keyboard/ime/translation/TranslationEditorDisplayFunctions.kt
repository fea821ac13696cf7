/*
 * Translates between the committed editor state and the text actually shown, where the composition
 * range is replaced by the in-progress composition string. translationEditorDisplay builds that
 * shown text and its caret. mapDisplaySelectionToCommitted maps a selection reported against the
 * shown text back onto committed offsets. Both order and clamp the composition range first, so
 * reversed or out-of-bounds offsets are tolerated.
 */
@file:JvmName("TranslationEditorDisplayKt")

package com.talvirix.keyboard.ime.translation

/**
 * Orders the offsets and clamps both into 0..text.length. For example, (9, 2) on a 5-character
 * text gives 2..5.
 */
internal fun normalizedRenderSelection(
    text: String,
    selectionStart: Int,
    selectionEnd: Int,
): TranslationTextRange = TranslationTextRange(
    start = minOf(selectionStart, selectionEnd).coerceIn(0, text.length),
    end = maxOf(selectionStart, selectionEnd).coerceIn(0, text.length),
)

internal fun translationEditorDisplay(
    editor: TranslationEditorState,
    compositionText: String = "",
): TranslationEditorDisplay {
    val normalized = editor.normalized()
    val range = normalized.compositionRange?.normalizedFor(normalized.text.length)
    // With no composition, or nothing composed yet, the committed text and selection are shown
    // unchanged.
    if (range == null || compositionText.isEmpty()) {
        return TranslationEditorDisplay(
            text = normalized.text,
            selectionStart = normalized.selectionStart,
            selectionEnd = normalized.selectionEnd,
            revision = normalized.revision,
        )
    }
    val displayText = normalized.text.replaceRange(range.start, range.end, compositionText)
    // The caret sits right after the composed string. For example, text "ab" with range 1..1 and
    // composition "ni" shows "anib" with the caret at 3.
    val caret = range.start + compositionText.length
    return TranslationEditorDisplay(
        text = displayText,
        selectionStart = caret,
        selectionEnd = caret,
        revision = normalized.revision,
    )
}

internal fun mapDisplaySelectionToCommitted(
    editor: TranslationEditorState,
    compositionText: String,
    displayStart: Int,
    displayEnd: Int,
): TranslationTextRange {
    val normalized = editor.normalized()
    val range = normalized.compositionRange?.normalizedFor(normalized.text.length)
        ?: return TranslationTextRange(
            start = minOf(displayStart, displayEnd).coerceIn(0, normalized.text.length),
            end = maxOf(displayStart, displayEnd).coerceIn(0, normalized.text.length),
        )

    // Worked example: committed "hello", range 2..4 and composition "xyz" give a display length of
    // 5-2+3 = 6. Display offset 1 stays 1, offset 6 maps back to 5, and offset 3 (inside "xyz")
    // collapses to 2.
    val displayLength = normalized.text.length - (range.end - range.start) + compositionText.length
    // Offsets inside the displayed composition collapse to its start; offsets after it shift back.
    fun map(index: Int): Int {
        val displayIndex = index.coerceIn(0, displayLength)
        return when {
            displayIndex <= range.start -> displayIndex
            displayIndex >= range.start + compositionText.length ->
                displayIndex + (range.end - range.start) - compositionText.length
            else -> range.start
        }.coerceIn(0, normalized.text.length)
    }

    val first = map(displayStart)
    val second = map(displayEnd)
    // Reordered because the caller's start and end may arrive reversed.
    return TranslationTextRange(minOf(first, second), maxOf(first, second))
}

private fun TranslationTextRange.normalizedFor(length: Int): TranslationTextRange {
    val normalizedStart = minOf(start, end).coerceIn(0, length)
    val normalizedEnd = maxOf(start, end).coerceIn(0, length)
    return TranslationTextRange(normalizedStart, normalizedEnd)
}
