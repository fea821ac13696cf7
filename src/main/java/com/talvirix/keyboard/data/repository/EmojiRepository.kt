/*
 * Exposes stored recent emojis as plain strings, either as a live Flow or a one-off suspend list,
 * and records each use by inserting the emoji with the current time before trimming.
 */
package com.talvirix.keyboard.data.repository

import com.talvirix.keyboard.data.database.dao.RecentEmojiDao
import com.talvirix.keyboard.data.database.entity.RecentEmojiEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class EmojiRepository(
    private val recentEmojiDao: RecentEmojiDao,
) {
    fun observeRecentEmojis(): Flow<List<String>> =
        recentEmojiDao.getRecentEmojis().map { entities -> entities.map { it.emoji } }

    suspend fun getRecentEmojis(): List<String> =
        recentEmojiDao.getRecentEmojisList().map { it.emoji }

    suspend fun addRecentEmoji(emoji: String) {
        recentEmojiDao.insertRecentEmoji(RecentEmojiEntity(emoji, System.currentTimeMillis()))
        // Trimming runs only after the insert, so the entry just added is already stored when old
        // ones are pruned.
        recentEmojiDao.trimOldEmojis()
    }

    companion object {
        const val MAX_RECENT_EMOJIS = 30
    }
}
