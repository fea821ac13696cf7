package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

/**
 * 修改资料：为 null 的字段保持原值。
 */
@Serializable
data class UpdateProfileRequest(
    val username: String? = null,
    val avatar: String? = null,
)
