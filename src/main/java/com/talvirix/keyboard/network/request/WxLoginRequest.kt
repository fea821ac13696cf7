package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

/**
 * 微信登录请求体
 */
@Serializable
data class WxLoginRequest(
    /** 微信OAuth code */
    val code: String,
    /** 推荐码，可选 */
    val inviteCode: String? = null,
)
