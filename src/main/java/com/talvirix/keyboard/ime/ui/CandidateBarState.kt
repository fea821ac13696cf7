/*
 * Copies a composition state into an immutable value for the candidate bar, exposing whether any
 * candidates exist and which pinyin string to show.
 */
package com.talvirix.keyboard.ime.ui

import com.talvirix.keyboard.ime.engine.CandidateItem
import com.talvirix.keyboard.ime.engine.CompositionState

data class CandidateBarState(
    val rawInput: String,
    val displayText: String,
    val candidates: List<CandidateItem>,
    val isChineseDictLoading: Boolean
) {
    val hasCandidates: Boolean
        get() = candidates.isNotEmpty()

    /**
     * Falls back to rawInput when displayText is empty, then swaps spaces for apostrophes, so "ni
     * hao" is shown as "ni'hao".
     */
    val pinyinToShow: String
        get() = displayText.ifEmpty { rawInput }.replace(" ", "'")

    companion object {
        // toList() gives the bar its own list holding the candidates present at this call.
        fun from(compositionState: CompositionState): CandidateBarState {
            return CandidateBarState(
                rawInput = compositionState.rawInput,
                displayText = compositionState.displayText,
                candidates = compositionState.candidates.toList(),
                isChineseDictLoading = compositionState.isChineseDictLoading
            )
        }
    }
}
