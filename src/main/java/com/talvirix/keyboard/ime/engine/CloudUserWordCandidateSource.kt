/*
 * Fetches candidates by keyword, defaulting to 15 results and a 3000 ms timeout.
 */
package com.talvirix.keyboard.ime.engine

interface CloudUserWordCandidateSource {
    suspend fun getCandidatesByKeyword(
        keyword: String,
        limit: Int = 15,
        timeoutMs: Long = 3000L,
    ): List<CandidateItem>
}
