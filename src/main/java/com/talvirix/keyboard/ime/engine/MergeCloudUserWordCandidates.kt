/*
 * Folds remote candidates into the current list for input with candidateLimit. Nothing changes if
 * the job was cancelled, association mode is on or the raw input has moved on.
 */
package com.talvirix.keyboard.ime.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

private fun CoroutineScope.mergeCloudUserWordCandidates(
    engine: CandidateEngine,
    input: String,
    remoteCandidates: CandidateEngine.RemoteCandidateBatch,
    candidateLimit: Int
) {
    ensureActive()
    if (engine.compositionState.isAssociating || engine.compositionState.rawInput != input) return
    // toList snapshots the current candidates so the merge reads a fixed list.
    val baseCandidates = engine.compositionState.candidates.toList()
    val merged = engine.mergeCandidates(remoteCandidates, baseCandidates, candidateLimit)
    engine.compositionState.updateCandidates(merged, input)
    engine.notifyCandidatesChanged()
}
