/*
 * Serializable data class of three strings: from, to and audioBase64.
 */
package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

@Serializable
data class TranslationAsrCreateRequest(
    val from: String,
    val to: String,
    val audioBase64: String,
)
