/*
 * Flattens an optional composition state into non-null display fields, so a null state yields
 * empty strings and false flags and callers need no null checks.
 */
package com.talvirix.keyboard.ime.ui

import com.talvirix.keyboard.ime.engine.CompositionState

internal data class CompositionDisplaySnapshot(
    val displayText: String,
    val rawInput: String,
    val isComposing: Boolean,
    val hasTrailingSpace: Boolean
) {
    companion object {
        /**
         * A missing state reads the same as one that is not composing and has empty text.
         */
        fun from(compositionState: CompositionState?): CompositionDisplaySnapshot {
            return CompositionDisplaySnapshot(
                displayText = compositionState?.displayText.orEmpty(),
                rawInput = compositionState?.rawInput.orEmpty(),
                isComposing = compositionState?.isComposing == true,
                hasTrailingSpace = compositionState?.hasTrailingSpace == true
            )
        }
    }
}
