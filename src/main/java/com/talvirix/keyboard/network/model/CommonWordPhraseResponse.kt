/*
 * Wraps a single CommonWordPhrase result, plus a message that defaults to null.
 */
package com.talvirix.keyboard.network.model

data class CommonWordPhraseResponse(
    val data: CommonWordPhrase,
    val message: String? = null
)
