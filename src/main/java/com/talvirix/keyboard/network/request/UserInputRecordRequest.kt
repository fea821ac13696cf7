package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

/**
 * 一次键盘上屏记录：来源（如 asr）、动作（如 asr_commit）和上屏的文字。
 */
@Serializable
data class UserInputRecordRequest(
    val source: String,
    val action: String,
    val text: String,
)
