/*
 * Wraps one required url; having no default, decoding fails when that key is absent.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class TTSGetAudioWav(
    val url: String
)
