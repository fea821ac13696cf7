/*
 * Serializable payload carrying one code string, which kotlinx.serialization encodes under the key
 * code.
 */
package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

@Serializable
data class WechatBindByCodeRequest(val code: String)
