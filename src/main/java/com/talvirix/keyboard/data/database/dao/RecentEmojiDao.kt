/*
 * Stores recently used emojis with a usage time. Reads return at most thirty rows, ordered by
 * latest usedAt. trimOldEmojis deletes every row outside that set. getCount reports the full row
 * count, which can exceed thirty until a trim runs.
 */
package com.talvirix.keyboard.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.talvirix.keyboard.data.database.entity.RecentEmojiEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RecentEmojiDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecentEmoji(emoji: RecentEmojiEntity)

    @Query("SELECT * FROM recent_emojis ORDER BY usedAt DESC LIMIT 30")
    fun getRecentEmojis(): Flow<List<RecentEmojiEntity>>

    @Query("SELECT * FROM recent_emojis ORDER BY usedAt DESC LIMIT 30")
    suspend fun getRecentEmojisList(): List<RecentEmojiEntity>

    @Query("SELECT COUNT(*) FROM recent_emojis")
    suspend fun getCount(): Int

    /**
     * Rows are matched by their emoji text. The thirty emojis with the latest usedAt survive and
     * all others are removed.
     */
    @Query("""
        DELETE FROM recent_emojis 
        WHERE emoji NOT IN (
            SELECT emoji FROM recent_emojis ORDER BY usedAt DESC LIMIT 30
        )
    """)
    suspend fun trimOldEmojis()
}
