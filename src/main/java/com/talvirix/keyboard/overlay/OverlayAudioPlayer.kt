/*
 * Speaks a text through the overlay: play cancels any earlier request, fetches a WAV from the TTS
 * service on the IO dispatcher, then prepares the MediaPlayer asynchronously back on the main
 * thread. Each play and each stop bumps a shared token, and the listeners compare the token they
 * captured against it so that late callbacks from a superseded request do nothing. onFinish fires
 * once playback starts, on failure, or at once for blank text. release must come last, because it
 * frees the single MediaPlayer that every call reuses.
 */
package com.talvirix.keyboard.overlay

import android.media.MediaPlayer
import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.R
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.ui.components.KatipToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

class OverlayAudioPlayer(
    private val scope: CoroutineScope,
) {
    private val mediaPlayer = MediaPlayer()
    private var currentJob: Job? = null

    // Bumped on every play/stop so callbacks from an older request are ignored.
    private var playToken = 0

    init {
        mediaPlayer.setOnCompletionListener { player ->
            player.reset()
        }
    }

    fun play(
        text: String,
        recordId: Int,
        onFinish: () -> Unit,
    ) {
        // Blank text makes no request but still reports completion, so callers can reset their
        // state.
        if (text.isBlank()) {
            onFinish()
            return
        }
        currentJob?.cancel()
        stopPlayback()
        // Pre-increment gives this request its own token; any later play or stop makes it stale.
        val token = ++playToken
        currentJob =
            scope.launch(Dispatchers.Main) {
                val result =
                    withContext(Dispatchers.IO) {
                        // A record id of zero or less falls back to the absolute hash code of the
                        // text.
                        val normalizedRecordId = if (recordId > 0) recordId else abs(text.hashCode())
                        ServiceLocator.ttsService.ttsGetAudioWav(text, normalizedRecordId)
                    }
                result.onSuccess { audio ->
                    try {
                        mediaPlayer.reset()
                        mediaPlayer.setDataSource(audio.url)
                        mediaPlayer.setOnPreparedListener { player ->
                            if (token != playToken) {
                                return@setOnPreparedListener
                            }
                            player.start()
                            onFinish()
                        }
                        mediaPlayer.setOnErrorListener { _, _, _ ->
                            if (token == playToken) onFinish()
                            // Returning false makes MediaPlayer also call the completion listener,
                            // which resets the player.
                            false
                        }
                        mediaPlayer.prepareAsync()
                    } catch (_: Exception) {
                        if (token == playToken) onFinish()
                        KatipToast.showShort(
                            KatipApplication.application,
                            R.string.toast_audio_play_failed,
                        )
                    }
                }
                result.onFailure {
                    if (token == playToken) onFinish()
                    KatipToast.showShort(
                        KatipApplication.application,
                        R.string.toast_audio_request_failed,
                    )
                }
            }
    }

    fun stop() {
        // Bumping the token invalidates a prepare that is still pending, even when no job is
        // running.
        playToken += 1
        currentJob?.cancel()
        currentJob = null
        stopPlayback()
    }

    fun release() {
        stop()
        mediaPlayer.release()
    }

    private fun stopPlayback() {
        // Both calls are wrapped because MediaPlayer throws IllegalStateException in some states.
        runCatching {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
        }
        runCatching { mediaPlayer.reset() }
    }
}
