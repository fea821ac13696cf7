/*
 * Feeds recording amplitude into Compose: each onAmplitudeChanged writes the value to the given
 * MutableIntState, so composables reading that state recompose.
 */
package com.talvirix.keyboard.ui.screens

import androidx.compose.runtime.MutableIntState

import com.talvirix.keyboard.service.AudioRecordService

/**录音音量回调，更新波形动画的振幅 */
class WordRecordingAmplitudeCallback(
    private val audioAmplitude: MutableIntState
) : AudioRecordService.AudioAmplitudeCallback {
    /**
     * The raw amplitude is stored as it arrives, with no scaling or clamping.
     */
    override fun onAmplitudeChanged(amplitude: Int) {
        audioAmplitude.intValue = amplitude
    }

}
