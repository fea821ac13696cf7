/*
 * Immutable editing model for the translation field: text, a selection, an optional composition
 * range and a revision counter. Every text change goes through replaceRange, which collapses the
 * selection to a caret after the inserted value, drops the composition and increments revision.
 * Callers can therefore spot stale selection updates by comparing revisions. The other operations
 * normalize the selection first, but compositionRange is never clamped here.
 */
package com.talvirix.keyboard.ime.translation

import java.text.BreakIterator
import java.util.Locale

internal data class TranslationEditorState(
    val text: String = "",
    val selectionStart: Int = 0,
    val selectionEnd: Int = 0,
    val revision: Long = 0,
    val compositionRange: TranslationTextRange? = null,
) {
    /**
     * Clamps into 0..text.length and swaps reversed ends; compositionRange and revision are left
     * as they are.
     */
    fun normalized(): TranslationEditorState {
        val start = selectionStart.coerceIn(0, text.length)
        val end = selectionEnd.coerceIn(0, text.length)
        return if (start <= end) {
            copy(selectionStart = start, selectionEnd = end)
        } else {
            copy(selectionStart = end, selectionEnd = start)
        }
    }

    /**
     * Moving the selection ends any composition but does not change revision.
     */
    fun withSelection(start: Int, end: Int): TranslationEditorState = copy(
        selectionStart = start,
        selectionEnd = end,
        compositionRange = null,
    ).normalized()

    fun replaceSelection(value: String): TranslationEditorState {
        val normalized = normalized()
        return normalized.replaceRange(
            TranslationTextRange(
                start = normalized.selectionStart,
                end = normalized.selectionEnd,
            ),
            value,
        )
    }

    fun replaceRange(
        range: TranslationTextRange,
        value: String,
    ): TranslationEditorState {
        val start = minOf(range.start, range.end).coerceIn(0, text.length)
        val end = maxOf(range.start, range.end).coerceIn(0, text.length)
        // For example, "abc" with range (3, 1) and value "X" becomes "aX" with the caret at 2.
        val updated = text.replaceRange(start, end, value)
        val caret = start + value.length
        return copy(
            text = updated,
            selectionStart = caret,
            selectionEnd = caret,
            revision = revision + 1,
            compositionRange = null,
        )
    }

    fun deleteBackward(): TranslationEditorState {
        val normalized = normalized()
        return when {
            normalized.selectionStart != normalized.selectionEnd ->
                normalized.replaceSelection("")
            // At offset 0 there is nothing to delete, so revision stays the same.
            normalized.selectionStart == 0 -> normalized
            else -> {
                // A character BreakIterator removes one whole user-perceived character, such as a
                // surrogate pair, rather than a single UTF-16 unit. If preceding reports DONE,
                // deletion falls back to offset 0.
                val boundary = BreakIterator.getCharacterInstance(Locale.ROOT).run {
                    setText(normalized.text)
                    preceding(normalized.selectionStart).takeIf { it != BreakIterator.DONE }
                } ?: 0
                normalized.replaceRange(
                    TranslationTextRange(boundary, normalized.selectionStart),
                    "",
                )
            }
        }
    }

    /**
     * Returns the maximal non-whitespace run ending at selectionStart, or null when the caret is
     * at 0 or right after whitespace. For example, "hi there" with the caret at 8 gives "there" at
     * 3..8.
     */
    fun wordBeforeCaret(): TranslationWord? {
        val normalized = normalized()
        val end = normalized.selectionStart
        if (end == 0 || normalized.text[end - 1].isWhitespace()) return null
        var start = end
        while (start > 0 && !normalized.text[start - 1].isWhitespace()) {
            start -= 1
        }
        return TranslationWord(
            text = normalized.text.substring(start, end),
            range = TranslationTextRange(start, end),
        )
    }

    /**
     * The composition covers the current selection, which is an empty range at the caret after any
     * replace.
     */
    fun beginComposition(): TranslationEditorState {
        val normalized = normalized()
        return normalized.copy(
            compositionRange = TranslationTextRange(
                start = normalized.selectionStart,
                end = normalized.selectionEnd,
            ),
        )
    }

    /**
     * Does not normalize the selection, unlike the other operations.
     */
    fun clearComposition(): TranslationEditorState = copy(compositionRange = null)
}
