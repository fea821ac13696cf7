/*
 * Pairs a list of user word items with an integer total, serializable with kotlinx.serialization.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class UserWordListByKeywordData(
    val list: List<UserWordListItem>,
    val total: Int
)
