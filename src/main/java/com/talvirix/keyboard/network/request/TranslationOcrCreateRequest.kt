/*
 * Serializable request body of three required strings, from, to and path, none with defaults.
 */
package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

@Serializable
data class TranslationOcrCreateRequest(
    val from: String,
    val to: String,
    val path: String,
)
