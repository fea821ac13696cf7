package com.talvirix.keyboard.ui.screens

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult

class MediaPlayerDisposer(private val mediaPlayer: MediaPlayer) : DisposableEffectResult {
    override fun dispose() {
        // Stops only if playing; after release() the player is unusable.
        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }
        mediaPlayer.release()
    }
}
