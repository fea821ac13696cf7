/*
 * Play-button callback that launches playTtsAudio in the given scope for its captured record,
 * using the text it receives. Each call starts its own coroutine, so rapid clicks all reset the
 * same MediaPlayer in turn.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.talvirix.keyboard.network.model.TranslationRecord

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TtsTextHandler(
    private val scope: CoroutineScope,
    private val loadingStates: SnapshotStateMap<Int, Boolean>,
    private val record: TranslationRecord,
    private val context: Context,
    private val mediaPlayer: MediaPlayer
) : (String) -> Unit {
    override fun invoke(ttsText: String) {
        scope.launch {
            playTtsAudio(loadingStates, record, ttsText, context, mediaPlayer)
        }
    }
}
