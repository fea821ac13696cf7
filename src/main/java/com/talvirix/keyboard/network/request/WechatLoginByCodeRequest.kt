/*
 * Same shape as the bind-by-code payload: a single code string, serialized under the key code.
 */
package com.talvirix.keyboard.network.request

import kotlinx.serialization.Serializable

@Serializable
data class WechatLoginByCodeRequest(val code: String)
