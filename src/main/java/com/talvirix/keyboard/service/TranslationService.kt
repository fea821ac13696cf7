package com.talvirix.keyboard.service

import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.network.model.TranslationList
import com.talvirix.keyboard.network.model.TranslationRecord
import com.talvirix.keyboard.network.request.AsrTextRequest
import com.talvirix.keyboard.network.request.TranslationAsrCreateRequest
import com.talvirix.keyboard.network.request.TranslationCreateRequest
import com.talvirix.keyboard.network.request.TranslationDeleteRequest
import com.talvirix.keyboard.network.request.TranslationFavoritedRequest
import com.talvirix.keyboard.network.request.TranslationOcrCreateRequest

/**
 * 翻译服务：文本 / 语音 / 图片翻译，翻译记录的分页、删除、收藏和清空，以及语音转文字。
 * 历史和收藏列表的页码从 1 开始。
 */
class TranslationService(
    private val apiService: ApiService
) {
    private val sensitiveWordsService: SensitiveWordsService
        get() = ServiceLocator.getSensitiveWordsService(KatipApplication.application)

    /**
     * 发送前先过敏感词：命中时不发请求，返回 SensitiveWordsException（message 是给用户的提示）。
     */
    suspend fun translationCreate(from: String, to: String, text: String): Result<TranslationRecord> {
        try {
            sensitiveWordsService.validateForTranslation(text)
        } catch (e: SensitiveWordsException) {
            return Result.failure(e)
        }
        return apiResult { apiService.translationCreate(TranslationCreateRequest(from, to, text)) }
    }

    suspend fun translationAsrCreate(from: String, to: String, audioBase64: String): Result<TranslationRecord> =
        apiResult { apiService.translationAsrCreate(TranslationAsrCreateRequest(from, to, audioBase64)) }

    /** path 是上传接口返回的 path */
    suspend fun translationOcrCreate(from: String, to: String, path: String): Result<TranslationRecord> =
        apiResult { apiService.translationOcrCreate(TranslationOcrCreateRequest(from, to, path)) }

    suspend fun getTranslationList(page: Int, pageSize: Int): Result<TranslationList> =
        apiResult { apiService.getTranslationList(page, pageSize) }

    suspend fun getFavoritedTranslationList(page: Int, pageSize: Int): Result<TranslationList> =
        apiResult { apiService.getFavoritedTranslationList(page, pageSize) }

    suspend fun translationDelete(id: Int): Result<Unit> =
        apiUnitResult { apiService.translationDelete(TranslationDeleteRequest(id)) }

    /** 切换收藏，返回更新后的记录 */
    suspend fun translationFavorited(id: Int): Result<TranslationRecord> =
        apiResult { apiService.translationFavorited(TranslationFavoritedRequest(id)) }

    suspend fun clearTranslationHistory(): Result<Unit> =
        apiUnitResult { apiService.clearTranslationHistory() }

    /** 语音转文字（键盘语音输入），from 为录音语言 */
    suspend fun asrToText(from: String, audioBase64: String): Result<String> =
        apiResult { apiService.asrToText(AsrTextRequest(from, audioBase64)) }.map { it.text }
}
