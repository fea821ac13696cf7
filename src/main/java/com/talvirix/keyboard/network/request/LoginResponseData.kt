package com.talvirix.keyboard.network.request

import com.talvirix.keyboard.network.model.User
import kotlinx.serialization.Serializable

/**
 * 登录成功后的数据：token 和用户都必有，调用方直接存进 AuthManager。
 */
@Serializable
data class LoginResponseData(
    val token: String,
    val user: User,
)
