/*
 * Empties the composition's candidate list, then notifies candidate listeners.
 */
package com.talvirix.keyboard.ime.engine

internal fun CandidateEngine.clearQueriedCandidates() {
    compositionState.updateCandidates(emptyList())
    notifyCandidatesChanged()
}
