/*
 * Snapshot of a session; isComposing defaults to true whenever rawInput is non-empty.
 */
package com.talvirix.keyboard.ime.engine

data class ChineseSessionPanel(
    val rawInput: String,
    val displayText: String,
    val candidates: List<CandidateItem>,
    val isComposing: Boolean = rawInput.isNotEmpty(),
)
