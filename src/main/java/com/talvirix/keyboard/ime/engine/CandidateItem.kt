/*
 * Candidate word; the defaults give an empty annotation, zero frequency, DICTIONARY source and no
 * nativeIndex.
 */
package com.talvirix.keyboard.ime.engine

data class CandidateItem(
    val text: String,
    val annotation: String = "",
    val frequency: Int = 0,
    val source: CandidateSource = CandidateSource.DICTIONARY,
    val nativeIndex: Int? = null,
)
