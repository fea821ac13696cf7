package com.talvirix.keyboard.ime.engine

import com.talvirix.keyboard.ime.model.KeyboardType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal fun CoroutineScope.mergeQueryCandidates(
    engine: CandidateEngine,
    typeAtQuery: KeyboardType,
    input: String,
    remoteCandidates: CandidateEngine.RemoteCandidateBatch,
    candidateLimit: Int
) {
    ensureActive()
    // Discards remote results if the keyboard type changed or the composition moved past input, so
    // they never overwrite newer candidates.
    if (engine.currentType != typeAtQuery || !engine.compositionMatchesQuery(input, typeAtQuery)) return
    val baseCandidates = engine.compositionState.candidates.toList()
    // A Chinese page loaded while the lookups ran stays: the limit grows to what the bar holds.
    val limit = maxOf(candidateLimit, baseCandidates.size)
    val merged = engine.mergeCandidates(remoteCandidates, baseCandidates, limit)
    engine.compositionState.updateCandidates(merged, input)
    engine.notifyCandidatesChanged()
}
