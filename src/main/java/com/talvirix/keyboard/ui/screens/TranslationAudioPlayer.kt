/*
 * Fetches a WAV URL for a translation record's text from the TTS service and plays it on a shared
 * MediaPlayer, tracking a per-record loading flag in a Compose state map. The flag is set true
 * before the request. It is cleared by the prepared or error listener once asynchronous
 * preparation ends, or at the end of play() when the request or player setup fails.
 * preparingRecords links each player to the record it is preparing, so a newer request on the same
 * player clears the older record's flag.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.talvirix.keyboard.R
import com.talvirix.keyboard.network.model.TranslationRecord
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.ui.components.KatipToast
import java.util.WeakHashMap

// Record whose audio is currently preparing on each shared player.
private val preparingRecords = WeakHashMap<MediaPlayer, Int>()

private class TranslationAudioPlayer(
    private val loadingStates: SnapshotStateMap<Int, Boolean>,
    private val record: TranslationRecord,
    private val ttsText: String,
    private val mediaPlayer: MediaPlayer,
    private val context: Context
) {
    suspend fun play() {
        println("onCampaignClick")
        loadingStates[record.id] = true
        try {
            // The service is given both the text and the record id; any exception thrown here
            // skips fold and lands in the outer catch.
            val wavUrlResult = ServiceLocator.ttsService.ttsGetAudioWav(ttsText, record.id)
            wavUrlResult.fold(
                onSuccess = { wavResponse ->
                    println(wavResponse)
                    // 使用Android原生MediaPlayer播放音频URL
                    try {
                        // put returns the id that was preparing before; when record 7 is still
                        // preparing and record 9 arrives, loadingStates[7] becomes false because
                        // reset below abandons record 7's preparation.
                        preparingRecords.put(mediaPlayer, record.id)?.let { previousId ->
                            if (previousId != record.id) loadingStates[previousId] = false
                        }
                        // reset returns the player to its idle state, so setDataSource is legal
                        // whatever state an earlier playback left it in.
                        mediaPlayer.reset()
                        mediaPlayer.setDataSource(wavResponse.url)
                        // Each listener captures this call's record id and replaces the one set by
                        // any earlier call, so only the latest record is started and cleared.
                        mediaPlayer.setOnPreparedListener { player ->
                            preparingRecords.remove(player)
                            player.start()
                            loadingStates[record.id] = false
                        }
                        mediaPlayer.setOnErrorListener { player, _, _ ->
                            preparingRecords.remove(player)
                            loadingStates[record.id] = false
                            false // 表示错误未被处理
                        }
                        // fold is inline, so the return below leaves play() itself and skips the
                        // final flag reset.
                        mediaPlayer.prepareAsync()
                        // 加载状态由准备完成或出错的回调清除
                        return
                    } catch (e: Exception) {
                        println("音频播放失败: ${e.message}")
                        KatipToast.showShort(context, R.string.toast_audio_play_failed)
                    }
                },
                onFailure = { error ->
                    println(error.message)
                }
            )
        } catch (e: Exception) {
            println("请求音频失败: ${e.message}")
        }
        // Reached after a service failure, a thrown request, or a setup exception, clearing the
        // flag set at the start.
        loadingStates[record.id] = false
    }
}
