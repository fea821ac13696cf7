/*
 * Serializable data class of three strings: from, to and text.
 */
package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

@Serializable
data class TranslationCreateRequest(
    val from: String,
    val to: String,
    val text: String,
)
