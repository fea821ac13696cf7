/*
 * Room row pairing a user phrase with its keyword; serverId stays null unless set, and both
 * timestamps default to creation time.
 */
package com.talvirix.keyboard.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "user_phrases")
data class UserPhraseEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val serverId: Int? = null,
    val word: String,
    val keyword: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
