package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

/**
 * 列表 data
 */
@Serializable
data class CommonWordPhraseListData(
    val list: List<CommonWordPhrase>,
    val total: Int
)
