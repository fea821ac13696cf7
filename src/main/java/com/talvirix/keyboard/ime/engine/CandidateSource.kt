/*
 * Origin tag for a candidate, held in CandidateItem.source.
 */
package com.talvirix.keyboard.ime.engine

enum class CandidateSource {
    DICTIONARY,
    USER_DICT,
    USER_PHRASE,
    CLOUD_USER_WORD,
    IME_HOT_WORD,
    ASSOCIATION,
    HANDWRITING,
    CALCULATOR,
    FALLBACK,
}
