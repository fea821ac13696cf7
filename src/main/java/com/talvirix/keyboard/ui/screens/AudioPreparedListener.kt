/*
 * Once the shared MediaPlayer finishes async preparation, starts playback and then clears the
 * loading flag for the record this listener was built for.
 */
package com.talvirix.keyboard.ui.screens

import android.media.MediaPlayer

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.talvirix.keyboard.network.model.TranslationRecord

internal class AudioPreparedListener(
    private val loadingStates: SnapshotStateMap<Int, Boolean>,
    private val record: TranslationRecord
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
        loadingStates[record.id] = false
    }
}
