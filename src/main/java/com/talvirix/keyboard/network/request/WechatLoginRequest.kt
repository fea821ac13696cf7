package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

/**
 * 微信登录请求
 */
@Serializable
data class WechatLoginRequest(
    val openid: String,
    val phone: String,
    val smsCode: String,
    val avatar: String? = null,
    val nickname: String? = null,
    val inviteCode: String? = null,
)
