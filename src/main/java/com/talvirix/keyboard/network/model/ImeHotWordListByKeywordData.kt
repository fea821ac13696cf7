/*
 * Serializable hot-word result holding the item list and a separately decoded total count.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class ImeHotWordListByKeywordData(
    val list: List<ImeHotWordListItem>,
    val total: Int,
)
