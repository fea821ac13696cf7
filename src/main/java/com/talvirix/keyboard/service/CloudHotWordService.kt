/*
 * Supplies online suggestion candidates for the word being typed. Keyword and language are
 * normalized, then answered from an in-memory cache keyed by both while the entry is within the
 * TTL. Otherwise the API is called on the IO dispatcher, with an optional timeout. Each fetch asks
 * for the full 10 words, so one cached list can serve any later limit by truncation. All cache
 * access synchronizes on the map.
 */
package com.talvirix.keyboard.service

import com.talvirix.keyboard.ime.engine.CandidateItem
import com.talvirix.keyboard.ime.engine.CandidateSource
import com.talvirix.keyboard.ime.engine.HotWordCandidateSource
import com.talvirix.keyboard.network.api.ApiService
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 在线联想候选源，只返回接口里的词条字段 word，不拼接 tag/frequency 等展示信息。
 */
class CloudHotWordService(
    private val apiService: ApiService,
    private val cacheTtlMs: Long = DEFAULT_CACHE_TTL_MS,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) : HotWordCandidateSource {

    private data class CacheKey(
        val keyword: String,
        val language: String
    )

    private data class CacheEntry(
        val cachedAtMs: Long, val candidates: List<CandidateItem>
    )

    private val cache = LinkedHashMap<CacheKey, CacheEntry>()

    /**
     * 根据当前正在输入的单词请求在线联想候选。
     *
     * 只有当接口明确支持当前键盘语言时才会发请求；超时或请求失败时返回空列表。
     * 同一 keyword + language 在缓存 TTL 内直接返回上次结果。
     */
    override suspend fun getCandidatesByKeyword(
        keyword: String, language: String, limit: Int, timeoutMs: Long
    ): List<CandidateItem> = withContext(Dispatchers.IO) {
        val normalizedKeyword = keyword.trim()
        /**
         * Lowercasing with the root locale lets "Chinese" match the lowercase entries in
         * SupportedLanguages.
         */
        val normalizedLanguage = language.lowercase(Locale.ROOT)
        if (normalizedKeyword.isBlank() || normalizedLanguage !in SupportedLanguages) return@withContext emptyList()

        val cacheKey = CacheKey(normalizedKeyword, normalizedLanguage)
        /**
         * The limit is clamped to 1..10: 0 becomes 1 and 25 becomes 10.
         */
        val takeCount = limit.coerceIn(1, HOT_WORD_LIMIT)
        readFreshCache(cacheKey)?.let { return@withContext it.take(takeCount) }

        /**
         * A timeout of zero or less means the fetch runs without a deadline.
         */
        val candidates = if (timeoutMs > 0L) {
            withTimeoutOrNull(timeoutMs) {
                fetchHotWordCandidates(normalizedKeyword, normalizedLanguage, HOT_WORD_LIMIT)
            }
        } else {
            fetchHotWordCandidates(normalizedKeyword, normalizedLanguage, HOT_WORD_LIMIT)
        } ?: return@withContext emptyList()

        writeCache(cacheKey, candidates)
        candidates.take(takeCount)
    }

    private fun readFreshCache(cacheKey: CacheKey): List<CandidateItem>? {
        val now = nowProvider()
        return synchronized(cache) {
            // The check is inclusive. With a 60000 ms TTL, an entry cached at 1000 is still fresh
            // at 61000 and is removed at 61001.
            cache[cacheKey]?.takeIf { now - it.cachedAtMs <= cacheTtlMs }?.candidates ?: run {
                cache.remove(cacheKey)
                null
            }
        }
    }

    private fun writeCache(cacheKey: CacheKey, candidates: List<CandidateItem>) {
        synchronized(cache) {
            cache[cacheKey] = CacheEntry(
                cachedAtMs = nowProvider(), candidates = candidates
            )
        }
    }

    private suspend fun fetchHotWordCandidates(
        keyword: String, language: String, limit: Int
    ): List<CandidateItem> = try {
        val response = apiService.getImeHotWordListByKeyword(
            keyword = keyword, languageCode = language, page = 1, limit = limit.coerceIn(1, HOT_WORD_LIMIT)
        )
        // The payload is used only when the response reports success; otherwise the list is empty.
        val list = response.data?.takeIf { response.success }?.list.orEmpty()
        val filtered = list.filter { it.isDeleted == 1 }
        RemoteCandidateKeywordFilter.filterExact(keyword, filtered) { it.keyword }
            .map {
                CandidateItem(text = it.word, source = CandidateSource.IME_HOT_WORD)
            }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        emptyList()
    }

    companion object {
        private const val HOT_WORD_LIMIT = 10
        private const val DEFAULT_CACHE_TTL_MS = 60_000L
        /**
         * Entries must stay lowercase, because they are compared against the lowercased language.
         */
        val SupportedLanguages = setOf("chinese", "uyghur")
    }
}
