/*
 * Asks the server to synthesize audio for a text and an id, and returns the result wrapped in a
 * Result. Network and HTTP errors become failures with Chinese messages, while cancellation is
 * rethrown.
 */
package com.talvirix.keyboard.service

import android.content.Context

import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.network.model.TTSGetAudioWav
import com.talvirix.keyboard.network.request.TTSGetAudioWavRequest

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

import retrofit2.HttpException

class TTSService(
    private val apiService: ApiService
) {
    suspend fun ttsGetAudioWav(
        text: String,id: Int
    ): Result<TTSGetAudioWav> {
        return try {
            val body = TTSGetAudioWavRequest(
                text,id
            )
            val response = apiService.ttsGetAudioWav(
                body
            )
            // Unlike SplashService, a success with null data counts as a failure carrying the
            // server message.
            if(response.success && response.data != null) {
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.message))
            }
        }catch (e: HttpException){
            Result.failure(Exception(e.message ?:"失败"))
        }catch (e: IOException){
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        }catch (e: CancellationException){
            // Rethrown ahead of the general Exception catch so the coroutine can still be
            // cancelled.
            throw e
        }catch (e: Exception){
            Result.failure(e)
        }
    }

    private val context: Context get() = KatipApplication.application
}
