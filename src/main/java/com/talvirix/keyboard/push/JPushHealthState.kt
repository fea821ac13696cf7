/*
 * Holds one snapshot of push SDK status for health reporting, with defaults that mean nothing is
 * known yet and the connection state is unknown.
 */
package com.talvirix.keyboard.push

data class JPushHealthState(
    val configured: Boolean = false,
    val appKeyMasked: String = "",
    val initialized: Boolean = false,
    val connected: Boolean? = null,
    val registrationId: String = "",
    val unreadCount: Int = 0,
    val lastEvent: String = "",
    val lastEventAtMs: Long? = null,
    val vendorStatuses: List<VendorChannelStatus> = emptyList()
)
