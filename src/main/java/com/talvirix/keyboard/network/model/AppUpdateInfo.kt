/*
 * Update metadata decoded with kotlinx.serialization; latestVersion, latestVersionCode and
 * downloadUrl are required, while the other fields take their defaults when missing.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateInfo(
    val latestVersion: String,
    val latestVersionCode: Int,
    val forceUpdate: Boolean = false,
    val updateLog: String = "",
    val downloadUrl: String,
    val fileSize: Long = 0,
    val md5: String = "",
    val iosUrl: String = ""
)
