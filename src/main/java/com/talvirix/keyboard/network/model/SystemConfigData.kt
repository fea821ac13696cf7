/*
 * Holds seven optional text settings decoded through kotlinx.serialization; each defaults to null,
 * so payloads missing any key still decode.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class SystemConfigData(
    val copyright: String? = null,
    val icpNumber: String? = null,
    val policeNumber: String? = null,
    val officialWebsite: String? = null,
    val userAgreement: String? = null,
    val userPrivacy: String? = null,
    val thirdPartySdk: String? = null,
)
