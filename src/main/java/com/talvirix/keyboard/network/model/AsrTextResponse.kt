/*
 * Serializable wrapper whose single required text field must appear when decoding.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class AsrTextResponse(
    val text: String
)
