package com.talvirix.keyboard.service

import com.talvirix.keyboard.network.model.BaseResponse
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException

/**
 * 各服务共用的接口调用包装，与 TTSService 相同的处理：
 * 成功且有 data 才算成功，否则带上服务端 message 失败；IO 错误换成固定提示。
 */
internal suspend fun <T> apiResult(call: suspend () -> BaseResponse<T>): Result<T> {
    return try {
        val response = call()
        if (response.success && response.data != null) {
            Result.success(response.data)
        } else {
            Result.failure(Exception(response.message))
        }
    } catch (e: HttpException) {
        Result.failure(Exception(e.message ?: "网络请求失败"))
    } catch (e: IOException) {
        Result.failure(Exception("网络连接失败，请检查网络设置"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}

/**
 * 只看 success、不要 data 的接口（删除、清空等）。
 */
internal suspend fun apiUnitResult(call: suspend () -> BaseResponse<*>): Result<Unit> =
    apiResult { call().let { BaseResponse(it.code, it.message, Unit, it.success) } }
