/*
 * Manages user-defined phrases by wrapping the DAO, running most database calls on the IO
 * dispatcher. Keywords are normalized to lowercase a–z before every write. Creates stamp both
 * timestamps, and updates copy the existing row. Blank words or keywords that normalize to empty
 * are rejected before anything is written.
 */
package com.talvirix.keyboard.data.repository

import com.talvirix.keyboard.data.database.dao.UserPhraseDao
import com.talvirix.keyboard.data.database.entity.UserPhraseEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * 用户词库仓储 —— 基于 [UserPhraseDao] 提供 CRUD。
 */
class UserPhraseRepository(private val dao: UserPhraseDao) {

    /** 规范化关键字：小写化、去空格、去单引号、仅保留 a-z。 */
    fun normalizeKeyword(keyword: String): String =
            keyword.lowercase().replace(" ", "").replace("'", "").filter { it in 'a'..'z' }

    // ==================== 查询 ====================

    /** 观察全部词条 */
    fun observeAll(): Flow<List<UserPhraseEntity>> = dao.observeAll()

    /** 分页获取词条 */
    suspend fun getPaged(offset: Int, limit: Int): List<UserPhraseEntity> =
            withContext(Dispatchers.IO) { dao.getPaged(offset, limit) }

    /** 总数（分页计算） */
    suspend fun getCount(): Int =
            withContext(Dispatchers.IO) { dao.getCount() }

    /** 按 keyword 精确查询 */
    suspend fun getByKeywordExact(normalizedKeyword: String): List<UserPhraseEntity> =
            withContext(Dispatchers.IO) { dao.getByKeywordExact(normalizedKeyword) }

    /** 按 id 获取单条词条 */
    suspend fun getById(id: Long): UserPhraseEntity? =
            withContext(Dispatchers.IO) { dao.getById(id) }

    // ==================== 写入 ====================

    /** 新增词条，返回新 id。关键字自动规范化；word 或 keyword 为空时抛 [IllegalArgumentException]。 */
    suspend fun create(word: String, keyword: String): Long {
        // The keyword is reduced to letters only, so "Ni Hao'1" becomes "nihao" through
        // lowercasing, space and quote removal, then the a–z filter.
        val normalized = normalizeKeyword(keyword)
        // The check runs on the normalized form, so a keyword such as "12'3" fails even though it
        // is not blank.
        require(word.isNotBlank() && normalized.isNotBlank()) { "word 和 keyword 不能为空" }
        // One timestamp is reused so createdAt and updatedAt start equal.
        val now = System.currentTimeMillis()
        val entity = UserPhraseEntity(
                word = word.trim(),
                keyword = normalized,
                createdAt = now,
                updatedAt = now
        )
        // Returns whatever id the DAO insert yields.
        return withContext(Dispatchers.IO) { dao.insert(entity) }
    }

    /** 更新词条；记录不存在或 word / keyword 为空时抛 [IllegalArgumentException]。 */
    suspend fun update(id: Long, word: String, keyword: String) {
        val existing = dao.getById(id) ?: throw IllegalArgumentException("记录不存在")
        val normalized = normalizeKeyword(keyword)
        require(word.isNotBlank() && normalized.isNotBlank()) { "word 和 keyword 不能为空" }
        // Copying the fetched row keeps its id and createdAt, so only word, keyword and updatedAt
        // change.
        val updated = existing.copy(
                word = word.trim(),
                keyword = normalized,
                updatedAt = System.currentTimeMillis()
        )
        withContext(Dispatchers.IO) { dao.update(updated) }
    }

    /** 删除词条 */
    suspend fun delete(id: Long) {
        withContext(Dispatchers.IO) { dao.deleteById(id) }
    }
}
