package com.talvirix.keyboard.ime.engine

/**
 * Result of a candidate selection operation.
 *
 * @property committed The word/characters committed to the text field.
 * @property remaining The remaining composing string, or null.
 * @property promoteKey The key to promote.
 * @property nextCandidates Candidate list for the next composing state.
 * @property associations Associations for the committed word.
 */
data class SelectResult(
    val committed: String,
    val remaining: String?,
    val promoteKey: String,
    val nextCandidates: List<CandidateItem> = emptyList(),
    val associations: List<CandidateItem> = emptyList(),
)
