/*
 * Describes one app promotion as a serializable data record with no behavior of its own.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

/**
 * When decoding, appId and originalId may be missing and then become null; every other field is
 * required.
 */
@Serializable
data class AppPromotion(
    val id: Int,
    val name: String,
    val coverUrl: String,
    val type: Int,
    val targetUrl: String,
    val appId: String? = null,
    val originalId: String? = null,
    val status: Int,
    val sortOrder: Int,
    val createdAt: String,
    val updatedAt: String
)
