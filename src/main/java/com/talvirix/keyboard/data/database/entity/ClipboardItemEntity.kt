/*
 * Room table row holding one copied text and the time it was copied.
 */
package com.talvirix.keyboard.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "clipboard_items")
data class ClipboardItemEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val text: String,
    val copiedAt: Long
)
