package com.talvirix.keyboard.service

import android.util.Base64

/**
 * 解开服务端下发的敏感词 payload。
 * 约定的编码（algorithm = "base64-json"）：payload 是 UTF-8 JSON
 * {"version":…,"timestamp":…,"words":[…]} 的 Base64（标准字母表，带填充）。
 */
object SensitiveWordsCrypto {
    fun decryptWords(payload: String): List<String> {
        val json = String(Base64.decode(payload, Base64.DEFAULT), Charsets.UTF_8)
        return SensitiveWordsStore.parsePayload(json)
    }
}
