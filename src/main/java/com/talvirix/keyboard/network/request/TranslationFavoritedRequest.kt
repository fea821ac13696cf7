/*
 * Serializable request body holding one required integer id, with no other fields sent.
 */
package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

@Serializable
data class TranslationFavoritedRequest(
    val id: Int
)
