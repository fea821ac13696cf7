/*
 * Serializable ad record; appId and originalId default to null when the decoded input omits them.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class HomeAd(
    val id: Int,
    val coverUrl: String,
    val type: Int,
    val targetUrl: String,
    val appId: String? = null,
    val originalId: String? = null // 原始广告id
)
