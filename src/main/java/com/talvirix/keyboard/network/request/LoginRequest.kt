package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

/**
 * 手机号 + 短信验证码登录；绑定手机号时也用它，不带推荐码。
 */
@Serializable
data class LoginRequest(
    val phone: String,
    val code: String,
    /** 推荐码，可选 */
    val inviteCode: String? = null,
)
