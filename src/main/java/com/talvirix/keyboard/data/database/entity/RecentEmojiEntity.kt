/*
 * Room row keyed by the emoji string itself, so each emoji has one row.
 */
package com.talvirix.keyboard.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recent_emojis")
data class RecentEmojiEntity(
    @PrimaryKey
    val emoji: String,
    val usedAt: Long
)
