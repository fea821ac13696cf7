package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

/**
 * 纯常用词语短语
 */
@Serializable
data class CommonWordPhrase(
    /** 记录ID */
    val id: Int = 0,
    /** 字符串 */
    val word: String = "",
    /** 关键字 */
    val keyword: String = ""
)
