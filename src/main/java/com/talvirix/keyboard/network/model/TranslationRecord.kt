/*
 * Serializable record of one translation: source and result words, their languages, nullable Tts
 * strings, string timestamps, ids, and an Int isFavorited value.
 */
package com.talvirix.keyboard.network.model

import kotlinx.serialization.Serializable

@Serializable
data class TranslationRecord(
    val createdAt: String,
    val updatedAt: String,
    val id: Int,
    val userId: Int,
    val word: String,
    val resultWord: String,
    val originalLang: String,
    val targetLang: String,
    val originalTts: String?,
    val targetTts: String?,
    val isFavorited: Int
)
