/*
 * Defines a suspending lookup that returns candidate items for a keyword and a language.
 */
package com.talvirix.keyboard.ime.engine

interface HotWordCandidateSource {
    suspend fun getCandidatesByKeyword(
        keyword: String,
        language: String,
        limit: Int = 10,
        timeoutMs: Long = 3000
    ): List<CandidateItem>
}
