/*
 * Fetches TTS audio for a record and plays it on a shared MediaPlayer, keeping that record's flag
 * in loadingStates true while work is pending. The top-level preparingRecordId tracks which record
 * last claimed the player, so a newer request can clear the older one's spinner. On success the
 * flag is cleared later by the prepared or error listener; on any failure here it is cleared at
 * the end and a toast is shown.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.talvirix.keyboard.R
import com.talvirix.keyboard.network.model.TranslationRecord
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.ui.components.KatipToast

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

// Record whose clip currently owns the shared player's listeners.
private var preparingRecordId: Int? = null

/**
 * 播放 TTS 音频
 * 使用 ServiceLocator 發送 TTS 請求，並使用 MediaPlayer 播放
 */
internal suspend fun playTtsAudio(
    loadingStates: SnapshotStateMap<Int, Boolean>,
    record: TranslationRecord,
    ttsText: String,
    context: Context,
    mediaPlayer: MediaPlayer
) {
    println("onCampaignClick")
    loadingStates[record.id] = true
    try {
        val result = ServiceLocator.ttsService.ttsGetAudioWav(ttsText, record.id)
        if (result.isSuccess) {
            val audioFile = result.getOrThrow()
            println(audioFile)
            try {
                // reset drops the earlier record's listeners, so its flag would otherwise stay
                // true; for example, with record 5 preparing, a request for record 8 clears record
                // 5's flag.
                preparingRecordId?.let { if (it != record.id) loadingStates[it] = false }
                preparingRecordId = record.id
                // reset returns the player to its idle state, so setDataSource is allowed whatever
                // state it was in before.
                mediaPlayer.reset()
                mediaPlayer.setDataSource(audioFile.url)
                mediaPlayer.setOnPreparedListener(AudioPreparedListener(loadingStates, record))
                mediaPlayer.setOnErrorListener(AudioErrorListener(loadingStates, record))
                mediaPlayer.prepareAsync()
                // The listeners clear the loading state once playback starts or fails
                return
            } catch (e: Exception) {
                println("音频播放失败: ${e.message}")
                KatipToast.showShort(context, R.string.toast_audio_play_failed)
            }
        } else {
            val exception = result.exceptionOrNull()
            println(exception?.message)
            KatipToast.showShort(context, context.getString(R.string.toast_audio_fetch_failed) + ": ${exception?.message}")
        }
    } catch (e: CancellationException) {
        // Clear the flag before rethrowing so cancellation still propagates.
        loadingStates[record.id] = false
        throw e
    } catch (e: Exception) {
        println("请求音频失败: ${e.message}")
        KatipToast.showShort(context, R.string.toast_audio_request_failed)
    }
    loadingStates[record.id] = false
}

/**
 * 朗读一条记录的某一侧文字：返回交给 launch 的协程体，由 [playTtsAudio] 完成。
 */
internal fun speakTranslation(
    loadingStates: SnapshotStateMap<Int, Boolean>,
    record: TranslationRecord,
    text: String,
    mediaPlayer: MediaPlayer,
    context: Context
): suspend CoroutineScope.() -> Unit = {
    playTtsAudio(loadingStates, record, text, context, mediaPlayer)
}
