package com.talvirix.keyboard.ime.engine

interface ChineseCandidateProvider : CandidateProvider {
    fun getDisplayText(rawInput: String): String

    /**
     * Null when nothing could be selected (an index outside the list, or the engine refused it).
     */
    fun selectPartialOrFull(index: Int, rawInput: String, candidates: List<CandidateItem>): SelectResult?

    /**
     * The default returns no extra candidates, so paging needs an override.
     */
    suspend fun loadMoreCandidates(rawInput: String, startIndex: Int, limit: Int): List<CandidateItem> {
        return emptyList()
    }

    suspend fun typeCharPanel(input: String, limit: Int): ChineseSessionPanel? = null

    fun handleBackspace(currentRawInput: String): String? = null

    suspend fun backspacePanel(limit: Int): ChineseSessionPanel? = null

    /**
     * Always selects index 0 with an empty raw input, ignoring current composition.
     */
    fun selectFirstCandidate(candidates: List<CandidateItem>): SelectResult? =
        selectPartialOrFull(0, "", candidates)
}
