/*
 * Checks whether a text contains any held word as a case-sensitive substring, and parses a JSON
 * payload into a word list with each entry trimmed and empty entries dropped.
 */
package com.talvirix.keyboard.service

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Fields in the payload that the payload class does not declare are ignored instead of failing the
 * parse.
 */
private val json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
}

data class SensitiveWordsStore(val words: List<String> = emptyList()) {
    fun containsSensitiveWord(text: String): Boolean {
        if (text.isBlank() || words.isEmpty()) return false
        return words.any { word ->
            word.isNotBlank() && text.contains(word)
        }
    }

    companion object {
        fun parsePayload(payload: String): List<String> {
            val decoded = json.decodeFromString<SensitiveWordsPayload>(payload)
            return decoded.words
                .mapNotNull { word ->
                    word.trim().takeIf { it.isNotEmpty() }
                }
        }
    }
}
