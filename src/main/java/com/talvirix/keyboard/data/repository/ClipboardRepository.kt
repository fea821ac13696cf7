/*
 * Wraps the clipboard DAO, passing reads and deletes straight through and adding insert rules in
 * addClipboardItem. Non-blank text replaces any row with the same text, then the DAO trim runs.
 */
package com.talvirix.keyboard.data.repository

import com.talvirix.keyboard.data.database.dao.ClipboardDao
import com.talvirix.keyboard.data.database.entity.ClipboardItemEntity
import kotlinx.coroutines.flow.Flow

class ClipboardRepository(private val clipboardDao: ClipboardDao) {

    fun observeClipboardItems(): Flow<List<ClipboardItemEntity>> = clipboardDao.observeClipboardItems()

    suspend fun getClipboardItems(): List<ClipboardItemEntity> = clipboardDao.getClipboardItems()

    suspend fun addClipboardItem(text: String) {
        // Empty or whitespace-only text is dropped without touching the database.
        if (text.isBlank()) return
        // An existing entry with the same text is replaced so it moves to the newest position
        clipboardDao.findByText(text)?.let {
            clipboardDao.deleteClipboardItem(it.id)
        }
        // copiedAt is stamped at insert time, so text copied again gets a fresh time.
        clipboardDao.insertClipboardItem(
            ClipboardItemEntity(
                text = text,
                copiedAt = System.currentTimeMillis()
            )
        )
        // Runs after every successful insert, so each new entry is followed by a trim.
        clipboardDao.trimOldItems()
    }

    suspend fun deleteClipboardItem(itemId: Long) {
        clipboardDao.deleteClipboardItem(itemId)
    }

    suspend fun deleteAllClipboardItems() {
        clipboardDao.deleteAllClipboardItems()
    }

    companion object {
        const val MAX_CLIPBOARD_ITEMS = 10
    }
}
