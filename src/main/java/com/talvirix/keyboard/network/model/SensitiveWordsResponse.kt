package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

/**
 * 违禁词响应模型
 *
 * @property algorithm 算法标识
 * @property payload 违禁词数据
 */
@Serializable
data class SensitiveWordsResponse(
    val algorithm: String,
    val payload: String
)
