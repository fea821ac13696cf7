package com.talvirix.keyboard.push

/**
 * configuredHint is only whether the vendor's push package is installed (see JPushHealthMonitor).
 */
data class VendorChannelStatus(
    val label: String,
    val configuredHint: Boolean
)
