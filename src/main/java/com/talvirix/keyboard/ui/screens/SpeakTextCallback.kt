/*
 * Play-button callback for one history card: each invoke launches a coroutine in the given scope
 * that runs the block speakTranslation builds from the loading-state map, record, text, media
 * player and context.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.talvirix.keyboard.network.model.TranslationRecord

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SpeakTextCallback(
    private val scope: CoroutineScope,
    private val loadingStates: SnapshotStateMap<Int, Boolean>,
    private val record: TranslationRecord,
    private val mediaPlayer: MediaPlayer,
    private val context: Context
) : (String) -> Unit {
    /**
     * 朗读 [text]：在协程中执行，避免阻塞 UI。
     */
    override fun invoke(text: String) {
        // invoke returns once the coroutine is launched, and the block is built anew on every
        // call, so each click speaks the text passed in.
        scope.launch(block = speakTranslation(loadingStates, record, text, mediaPlayer, context))
    }

}
