/*
 * Holds one hot-word entry decoded with kotlinx.serialization; absent keys take the defaults, so a
 * missing isDeleted becomes 1.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class ImeHotWordListItem(
    val id: Int = 0,
    val word: String = "",
    val keyword: String = "",
    val matchType: String = "",
    val languageScope: String = "",
    val priority: Int = 0,
    val isDeleted: Int = 1
)
