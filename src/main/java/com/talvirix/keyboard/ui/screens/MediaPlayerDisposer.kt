/*
 * Disposal result for a DisposableEffect that shuts down the shared MediaPlayer.
 */
package com.talvirix.keyboard.ui.screens

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult

/**
 * 销毁时停止正在播放的音频并释放媒体播放器
 */
class MediaPlayerDisposer(
    private val mediaPlayer: MediaPlayer
) : DisposableEffectResult {

    override fun dispose() {
        // Release runs in every case, so the player cannot be reused afterwards.
        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }
        mediaPlayer.release()
    }

}
