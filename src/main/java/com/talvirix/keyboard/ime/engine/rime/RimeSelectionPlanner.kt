package com.talvirix.keyboard.ime.engine.rime

import com.talvirix.keyboard.ime.engine.CandidateItem
import com.talvirix.keyboard.ime.engine.CandidateSource
import com.talvirix.keyboard.ime.engine.SelectResult

// Plans the selection of candidates that are not backed by RIME.
object RimeSelectionPlanner {
    /**
     * Commits a non-RIME candidate as a whole, consuming the entire normalized input.
     * Returns null for blank candidates or candidates that RIME must handle.
     */
    fun planSelection(rawInput: String, candidate: CandidateItem): SelectResult? {
        val key = normalizePinyinKey(rawInput)
        // A blank candidate text returns null from the function.
        val text = candidate.text.ifBlank { return null }

        return when {
            // Same source list that RimeCandidateProvider commits locally. Other sources return
            // null and are left to RIME.
            candidate.source == CandidateSource.USER_PHRASE ||
                candidate.source == CandidateSource.CLOUD_USER_WORD ||
                candidate.source == CandidateSource.IME_HOT_WORD ||
                candidate.source == CandidateSource.FALLBACK -> SelectResult(
                committed = text,
                remaining = null,
                promoteKey = key,
            )

            else -> null
        }
    }

    /**
     * Same normalization as the provider, so promoteKey matches its key.
     */
    private fun normalizePinyinKey(input: String): String = input
        .lowercase()
        .replace(" ", "")
        .replace("'", "")
        .filter { it in 'a'..'z' }
}
