package com.talvirix.keyboard.network.request

import com.talvirix.keyboard.network.model.User
import kotlinx.serialization.Serializable

/**
 * Null defaults let absent keys decode without failing.
 */
@Serializable
data class WechatLoginByCodeResponseData(
    val register: Boolean? = null,
    val hasPhone: Boolean? = null,
    val openid: String? = null,
    val avatar: String? = null,
    val nickname: String? = null,
    val token: String? = null,
    val user: User? = null
) {
    /**
     * Needs both token and user; either one alone counts as an unfinished login.
     */
    val isLoginSuccess: Boolean
        get() = token != null && user != null

    // A WeChat identity without a finished login means the phone step is still required.
    fun needsPhoneForm(): Boolean = openid != null && !isLoginSuccess
}
