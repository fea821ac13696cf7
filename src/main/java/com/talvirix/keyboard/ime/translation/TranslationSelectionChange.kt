/*
 * Applies a view-reported selection to the editor and returns null when expectedRevision is stale,
 * so updates made before a later edit are dropped. Offsets are mapped through the shown
 * composition only for a Chinese keyboard that is composing with a composition range set.
 * Otherwise they are clamped against the committed text. Any state returned has its composition
 * cleared by withSelection.
 */
package com.talvirix.keyboard.ime.translation

import com.talvirix.keyboard.ime.model.KeyboardType

internal fun resolveTranslationSelectionChange(
    editor: TranslationEditorState,
    keyboardType: KeyboardType,
    isComposing: Boolean,
    compositionText: String,
    displayStart: Int,
    displayEnd: Int,
    expectedRevision: Long,
): TranslationEditorState? {
    if (expectedRevision != editor.revision) return null
    val selection = if (
        keyboardType == KeyboardType.CHINESE &&
        isComposing &&
        editor.compositionRange != null
    ) {
        mapDisplaySelectionToCommitted(
            editor = editor,
            compositionText = compositionText,
            displayStart = displayStart,
            displayEnd = displayEnd,
        )
    } else {
        normalizedRenderSelection(editor.text, displayStart, displayEnd)
    }
    return editor.withSelection(selection.start, selection.end)
}
