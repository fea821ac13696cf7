package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

/**
 * 发送短信验证码
 */
@Serializable
data class SendCodeRequest(
    val phone: String,
)
