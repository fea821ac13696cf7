/*
 * Holds a decoded JSON reply carrying a status code, message, request identifiers, vendor name and
 * an optional token.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

/**
 * Missing carrierFailedResultData or token falls back to its default; every other field must
 * appear when decoding.
 */
@Serializable
data class AliPhoneTokenResponse(
    val carrierFailedResultData: String = "",
    val code: String,
    val msg: String,
    val requestCode: Int,
    val requestId: String,
    val vendorName: String,
    val token: String? = null
)
