/*
 * Serializable container pairing a total count with a list of translation records.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class TranslationList(
    val total: Int,
    val list: List<TranslationRecord>
)
