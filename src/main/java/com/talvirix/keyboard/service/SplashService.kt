/*
 * Fetches the splash image and wraps the outcome in a Result, so callers get failures as values
 * instead of exceptions.
 */
package com.talvirix.keyboard.service

import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.network.model.SplashImage

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

import retrofit2.HttpException

/**
 * Splash 服务
 */
class SplashService(
    private val apiService: ApiService
) {

    /**
     * 获取 Splash 图片
     */
    suspend fun getSplashImage(): Result<SplashImage?> {
        return try {
            val response = apiService.getSplashImage()
            if (response.success) {
                // A successful response with no data still yields success, holding null.
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: HttpException) {
            Result.failure(Exception(e.message ?: "Network error"))
        } catch (e: IOException) {
            Result.failure(Exception("Network connection failed"))
        } catch (e: CancellationException) {
            // Rethrown before the general Exception catch, so coroutine cancellation is not turned
            // into a failure.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
