/*
 * Serializable request body holding from and Base64 audio text, both required.
 */
package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

@Serializable
data class AsrTextRequest(
    val from: String,
    val audioBase64: String,
)
