package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

/**
 * 通过我的邀请码注册的用户
 */
@Serializable
data class ReferralUser(
    val id: Int,
    val username: String,
    val avatar: String? = null,
    val createdAt: String = "",
)

/**
 * 被邀请列表的一页
 */
@Serializable
data class ReferralListData(
    val list: List<ReferralUser>,
    val total: Int,
)
