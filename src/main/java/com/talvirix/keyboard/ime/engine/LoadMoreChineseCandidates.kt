/*
 * Fetches a further page of Chinese candidates from startIndex, then on uiDispatcher appends only
 * the texts the bar does not already hold. It does this only if the Chinese keyboard,
 * non-association mode and raw input still match the request.
 */
package com.talvirix.keyboard.ime.engine

import com.talvirix.keyboard.ime.model.KeyboardType
import kotlinx.coroutines.withContext

internal suspend fun CandidateEngine.loadMoreChineseCandidatesJob(
    provider: ChineseCandidateProvider,
    rawInput: String,
    startIndex: Int
) {
    val recovered =
        provider.loadMoreCandidates(
            rawInput,
            startIndex,
            chineseCandidateLoadMoreLimit
        )
    // A page shorter than the limit, such as 7 of 20, marks rawInput as exhausted, and so does an
    // empty page.
    if (recovered.size < chineseCandidateLoadMoreLimit) {
        chineseLoadMoreExhaustedInput = rawInput
    }
    if (recovered.isEmpty()) return

    // The composition may have changed while loading, so each check below drops the page if the
    // keyboard, association mode or raw input differ.
    withContext(uiDispatcher) {
        if (currentType != KeyboardType.CHINESE) return@withContext
        if (compositionState.isAssociating) return@withContext
        if (
            compositionState.rawInput != rawInput ||
            compositionState.candidatesRawInput != rawInput
        ) {
            return@withContext
        }

        // seen.add returns false for a text already shown or repeated earlier in the page, so
        // duplicates drop out and order is kept.
        val seen = compositionState.candidates.map { it.text }.toMutableSet()
        val fresh =
            recovered.filter { item ->
                seen.add(item.text)
            }
        if (fresh.isEmpty()) return@withContext

        compositionState.updateCandidates(
            compositionState.candidates.toList() + fresh,
            rawInput
        )
        notifyCandidatesChanged()
    }
}
