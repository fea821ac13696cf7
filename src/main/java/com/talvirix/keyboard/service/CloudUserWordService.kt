/*
 * Looks up a user's cloud-stored words for a typed keyword and turns them into keyboard
 * candidates. getCandidatesByKeyword runs on the IO dispatcher, checks login and the keyword, and
 * optionally bounds fetchCloudCandidates with a timeout. Timeouts, failed responses and exceptions
 * all end as an empty list, but cancellation still propagates.
 */
package com.talvirix.keyboard.service

import android.content.Context
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.ime.engine.CandidateItem
import com.talvirix.keyboard.ime.engine.CandidateSource
import com.talvirix.keyboard.ime.engine.CloudUserWordCandidateSource
import com.talvirix.keyboard.network.api.ApiService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 云端用户词实时查询服务
 */
class CloudUserWordService(
    private val apiService: ApiService,
    private val context: Context
) : CloudUserWordCandidateSource {

    /**
     * 根据 keyword 从云端查询用户词候选项。
     * timeoutMs: 超时时间（毫秒）。<= 0 表示无硬超时。
     * 超时或无结果时返回空列表。
     */
    override suspend fun getCandidatesByKeyword(
        keyword: String,
        limit: Int,
        timeoutMs: Long
    ): List<CandidateItem> = withContext(Dispatchers.IO) {
        // Checked before any request, so a logged-out user or blank keyword costs no network call.
        if (!AuthManager.isLoggedIn(context) || keyword.isBlank()) return@withContext emptyList()

        // With timeoutMs 300, a reply later than 300 ms becomes null; with 0 or less, the call
        // waits as long as the request takes.
        val result = if (timeoutMs > 0L) {
            withTimeoutOrNull(timeoutMs) {
                fetchCloudCandidates(keyword, limit)
            }
        } else {
            fetchCloudCandidates(keyword, limit)
        }
        result ?: emptyList()
    }

    /**
     * 内部网络 IO 实现，获取云端用户词；
     * 网络和解析异常静默处理，不污染上层。
     */
    private suspend fun fetchCloudCandidates(keyword: String, limit: Int): List<CandidateItem> {
        return try {
            // Only page 1 is requested; limit is clamped, so 0 becomes 1 and 500 becomes 100.
            val response = apiService.getUserWordListByKeyword(
                keyword = keyword,
                current = 1,
                size = limit.coerceIn(1, 100)
            )
            if (response.success && response.data != null) {
                // Items are checked against the typed keyword via their keyword field; each one
                // kept becomes a candidate whose text is its word.
                response.data.list
                    .filter { it.isDeleted == 1 }
                    .let { items ->
                        RemoteCandidateKeywordFilter.filterExact(keyword, items) { it.keyword }
                    }
                    .map { item ->
                        CandidateItem(
                            text = item.word,
                            source = CandidateSource.CLOUD_USER_WORD,
                        )
                    }
            } else emptyList()
        } catch (e: CancellationException) {
            throw e // 不吞掉取消信号
        } catch (_: Exception) {
            // Network or parse errors end here as an empty list, so the caller never sees them.
            emptyList()
        }
    }
}
