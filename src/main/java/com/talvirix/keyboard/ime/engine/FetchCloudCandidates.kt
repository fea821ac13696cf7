/*
 * Asks the engine for remote candidates for one input and the keyboard type captured when the
 * query began.
 */
package com.talvirix.keyboard.ime.engine

import com.talvirix.keyboard.ime.model.KeyboardType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.fetchCloudCandidates(
    engine: CandidateEngine,
    input: String,
    typeAtQuery: KeyboardType
): CandidateEngine.RemoteCandidateBatch {
    // Throws CancellationException if this job was cancelled, so the remote fetch never starts.
    ensureActive()
    return engine.fetchRemoteCandidates(
        input,
        typeAtQuery
    )
}
