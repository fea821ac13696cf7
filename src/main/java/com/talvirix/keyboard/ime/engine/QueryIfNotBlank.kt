/*
 * Re-runs the query for the current raw input, skipping empty or whitespace-only input.
 */
package com.talvirix.keyboard.ime.engine

internal fun CandidateEngine.queryIfNotBlank() {
    if (compositionState.rawInput.isNotBlank()) {
        queryCandidates(compositionState.rawInput)
    }
}
