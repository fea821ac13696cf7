/*
 * Derives what the candidate host needs from an optional composition state: a candidate bar state,
 * or null when there is no composition, plus whether any candidate comes from the calculator.
 */
package com.talvirix.keyboard.ime.ui

import com.talvirix.keyboard.ime.engine.CandidateSource
import com.talvirix.keyboard.ime.engine.CompositionState

internal data class CandidateHostState(
    val candidateBarState: CandidateBarState?,
    val hasCalculatorCandidates: Boolean
) {
    companion object {
        fun from(compositionState: CompositionState?): CandidateHostState {
            val candidateBarState = compositionState?.let { CandidateBarState.from(it) }
            // Comparing with == true turns the null from a missing composition or bar state into
            // false.
            val hasCalculatorCandidates = candidateBarState?.candidates?.any { candidate ->
                candidate.source == CandidateSource.CALCULATOR
            } == true

            return CandidateHostState(
                candidateBarState = candidateBarState,
                hasCalculatorCandidates = hasCalculatorCandidates
            )
        }
    }
}
