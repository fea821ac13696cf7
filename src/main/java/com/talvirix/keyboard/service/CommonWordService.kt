package com.talvirix.keyboard.service

import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.network.model.CommonWordPhrase
import com.talvirix.keyboard.network.model.CommonWordPhraseListData
import com.talvirix.keyboard.network.model.CommonWordPhraseRequest

/**
 * 常用语（云端用户词）增删改查，列表页码从 0 开始。
 */
class CommonWordService(
    private val apiService: ApiService
) {
    suspend fun getUserWordList(page: Int, size: Int): Result<CommonWordPhraseListData> =
        apiResult { apiService.getUserWordList(page, size) }

    suspend fun getUserWordById(id: Int): Result<CommonWordPhrase> =
        apiResult { apiService.getUserWordById(id) }

    suspend fun createUserWord(word: String, keyword: String): Result<CommonWordPhrase> =
        apiResult { apiService.createUserWord(CommonWordPhraseRequest(word, keyword)) }

    suspend fun updateUserWord(id: Int, word: String, keyword: String): Result<CommonWordPhrase> =
        apiResult { apiService.updateUserWord(CommonWordPhraseRequest(word, keyword, id)) }

    suspend fun deleteUserWord(id: Int): Result<Unit> =
        apiUnitResult { apiService.deleteUserWord(id) }
}
