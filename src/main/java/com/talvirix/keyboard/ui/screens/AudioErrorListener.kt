/*
 * Handles a failure of the shared MediaPlayer by clearing the loading flag of the record this
 * listener was built for.
 */
package com.talvirix.keyboard.ui.screens

import android.media.MediaPlayer

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.talvirix.keyboard.network.model.TranslationRecord

internal class AudioErrorListener(
    private val loadingStates: SnapshotStateMap<Int, Boolean>,
    private val record: TranslationRecord
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        loadingStates[record.id] = false
        // Returning false leaves the error unhandled.
        return false
    }
}
