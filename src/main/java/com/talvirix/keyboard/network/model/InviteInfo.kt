/*
 * Holds a serializable invite code and referral count; only hasReferrer may be absent when
 * decoding, and then becomes false.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class InviteInfo(
    val inviteCode: String,
    val referralCount: Int,
    val hasReferrer: Boolean = false
)
