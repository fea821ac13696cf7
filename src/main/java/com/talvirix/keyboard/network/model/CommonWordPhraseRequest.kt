package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

/**
 * 请求体：字段为 id（可选）、word、keyword
 */
@Serializable
data class CommonWordPhraseRequest(
    val word: String,
    val keyword: String,
    val id: Int? = null
)
