/*
 * Runs the cloud user-word and hot-word lookups concurrently as child coroutines and pairs their
 * results in one RemoteCandidateBatch. A disabled user-word fetch, a missing service or a null
 * response gives an empty list for that side.
 */
package com.talvirix.keyboard.ime.engine

import com.talvirix.keyboard.ime.model.KeyboardType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadRemoteCandidates(
    engine: CandidateEngine,
    fetchUserWords: Boolean,
    input: String,
    typeAtQuery: KeyboardType
): CandidateEngine.RemoteCandidateBatch {
    val cloudDeferred = async {
        if (!fetchUserWords) return@async emptyList<CandidateItem>()
        val service = engine.cloudUserWordService ?: return@async emptyList<CandidateItem>()
        val limit = engine.settingsManager.cloudUserWordLimit
        val timeoutMs = engine.settingsManager.cloudUserWordTimeoutMs
        service.getCandidatesByKeyword(
            input,
            limit,
            timeoutMs
        ).orEmpty()
    }
    val hotDeferred = async {
        val service = engine.hotWordService ?: return@async emptyList<CandidateItem>()
        val language = engine.toHotWordLanguage(typeAtQuery)
        // Hot words reuse the cloud user-word timeout and ask for 10 candidates in the language
        // mapped from the keyboard type at query time.
        val timeoutMs = engine.settingsManager.cloudUserWordTimeoutMs
        service.getCandidatesByKeyword(
            input,
            language,
            10,
            timeoutMs
        ).orEmpty()
    }
    // Both lookups must finish before the batch is built, and await rethrows an exception from
    // either.
    return CandidateEngine.RemoteCandidateBatch(
        cloudDeferred.await(),
        hotDeferred.await()
    )
}
