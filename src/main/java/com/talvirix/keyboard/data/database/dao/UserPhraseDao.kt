/*
 * Declares access to the user phrase table. It offers a keyword-sorted observable list and lookups
 * by keyword, local id or serverId. It also offers paging, a row count, and insert, update and
 * delete. Each row carries both a local id and a serverId, so a phrase can be found by either.
 */
package com.talvirix.keyboard.data.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.talvirix.keyboard.data.database.entity.UserPhraseEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UserPhraseDao {
    @Query("SELECT * FROM user_phrases ORDER BY keyword")
    fun observeAll(): Flow<List<UserPhraseEntity>>

    /**
     * Uses plain equality, so the argument must match the stored keyword form exactly. Several
     * rows can share a keyword, which is why a list is returned.
     */
    @Query("SELECT * FROM user_phrases WHERE keyword = :normalizedKeyword")
    suspend fun getByKeywordExact(normalizedKeyword: String): List<UserPhraseEntity>

    @Query("SELECT * FROM user_phrases WHERE id = :id")
    suspend fun getById(id: Long): UserPhraseEntity?

    @Query("SELECT * FROM user_phrases LIMIT :limit OFFSET :offset")
    suspend fun getPaged(offset: Int, limit: Int): List<UserPhraseEntity>

    /**
     * Returns null when no row has that serverId. If several rows do, only one of them is
     * returned.
     */
    @Query("SELECT * FROM user_phrases WHERE serverId = :serverId")
    suspend fun getByServerId(serverId: Int): UserPhraseEntity?

    @Query("SELECT COUNT(*) FROM user_phrases")
    suspend fun getCount(): Int

    /**
     * Returns the row id of the inserted row. With REPLACE, a row that conflicts on a unique key
     * is deleted first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: UserPhraseEntity): Long

    /**
     * Room matches the row by the entity's primary key. If no row matches, nothing changes.
     */
    @Update
    suspend fun update(entity: UserPhraseEntity)

    /**
     * Deletes the row matching the entity's primary key. deleteById does the same when only the id
     * is known.
     */
    @Delete
    suspend fun delete(entity: UserPhraseEntity)

    @Query("DELETE FROM user_phrases WHERE id = :id")
    suspend fun deleteById(id: Long)
}
