/*
 * Replaces the candidate list for input and, when displayText is given, the display text, then
 * notifies listeners once after both updates.
 */
package com.talvirix.keyboard.ime.engine

internal fun CandidateEngine.applyDictionaryCandidates(
    dictCandidates: List<CandidateItem>,
    input: String,
    displayText: String?
) {
    compositionState.updateCandidates(dictCandidates, input)
    if (displayText != null) {
        compositionState.updateDisplayText(displayText)
    }
    notifyCandidatesChanged()
}
