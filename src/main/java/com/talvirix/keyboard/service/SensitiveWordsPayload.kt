package com.talvirix.keyboard.service

import kotlinx.serialization.Serializable

/**
 * 敏感词 payload 结构。
 *
 * words 是字面词列表。
 */
@Serializable
internal data class SensitiveWordsPayload(
    val version: Long = 0,
    val timestamp: Long = 0,
    val words: List<String> = emptyList(),
)
