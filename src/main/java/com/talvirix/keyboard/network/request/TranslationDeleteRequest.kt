/*
 * Serializable request body whose only field is a required integer id, encoded by
 * kotlinx.serialization.
 */
package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

@Serializable
data class TranslationDeleteRequest(
    val id: Int
)
