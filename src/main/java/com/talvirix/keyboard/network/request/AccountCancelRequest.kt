/*
 * Serializable request body carrying one required code string.
 */
package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

@Serializable
data class AccountCancelRequest(
    val code: String,
)
