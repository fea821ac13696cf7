/*
 * Candidate engine contract: fetch candidates for input, associations after a commit, report
 * selections, and reset.
 */
package com.talvirix.keyboard.ime.engine

interface CandidateProvider {
    suspend fun getCandidates(input: String, limit: Int = 30): List<CandidateItem>

    suspend fun getAssociations(committedText: String, limit: Int = 10): List<CandidateItem>

    suspend fun onCandidateSelected(item: CandidateItem, context: String = "")

    fun reset()
}
