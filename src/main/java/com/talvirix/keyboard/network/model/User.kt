package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

/**
 * User models
 */
@Serializable
data class User(
    val id: Int,
    val username: String,
    val avatar: String?,
    val phone: String?,
    val openid: String? = null
)
