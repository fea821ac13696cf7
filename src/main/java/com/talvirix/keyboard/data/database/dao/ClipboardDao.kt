/*
 * Declares the clipboard history store: copied text with a copy time, read newest first and capped
 * at ten rows. The two read queries limit results to ten, and trimOldItems deletes everything
 * older. Callers insert first and then trim. findByText finds an existing row with the same text.
 */
package com.talvirix.keyboard.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.talvirix.keyboard.data.database.entity.ClipboardItemEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ClipboardDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClipboardItem(item: ClipboardItemEntity)

    /**
     * Re-emits whenever clipboard_items changes. Each emission holds only the ten rows with the
     * highest copiedAt.
     */
    @Query("SELECT * FROM clipboard_items ORDER BY copiedAt DESC LIMIT 10")
    fun observeClipboardItems(): Flow<List<ClipboardItemEntity>>

    @Query("SELECT * FROM clipboard_items ORDER BY copiedAt DESC LIMIT 10")
    suspend fun getClipboardItems(): List<ClipboardItemEntity>

    @Query("SELECT * FROM clipboard_items WHERE text = :text LIMIT 1")
    suspend fun findByText(text: String): ClipboardItemEntity?

    @Query("DELETE FROM clipboard_items WHERE id = :itemId")
    suspend fun deleteClipboardItem(itemId: Long)

    @Query("DELETE FROM clipboard_items")
    suspend fun deleteAllClipboardItems()

    /**
     * Keeps the same ten rows the reads return and deletes the rest. With ten rows or fewer,
     * nothing is removed.
     */
    @Query("DELETE FROM clipboard_items WHERE id NOT IN (SELECT id FROM clipboard_items ORDER BY copiedAt DESC LIMIT 10)")
    suspend fun trimOldItems()
}
