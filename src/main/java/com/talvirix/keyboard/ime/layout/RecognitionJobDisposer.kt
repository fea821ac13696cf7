/*
 * Cancels the recognition job held in the shared state when the owning disposable effect is
 * disposed. A null job is skipped by the safe call.
 */
package com.talvirix.keyboard.ime.layout

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

class RecognitionJobDisposer(
    private val recognitionJobDelegate: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        recognitionJobDelegate.value?.cancel()
    }
}
