/*
 * Serializable data class carrying one text string and one integer id.
 */
package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

@Serializable
data class TTSGetAudioWavRequest(
    val text: String,
    val id: Int,
)
