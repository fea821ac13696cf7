package com.talvirix.keyboard.ui.screens

import androidx.compose.runtime.MutableIntState

import com.talvirix.keyboard.service.AudioRecordService

/**录音音量回调，更新波形动画的振幅 */
class SentenceRecordingAmplitudeCallback(
    private val audioAmplitude: MutableIntState
) : AudioRecordService.AudioAmplitudeCallback {
    /**
     * Same as WordRecordingAmplitudeCallback, and each instance writes only the state it was given.
     */
    override fun onAmplitudeChanged(amplitude: Int) {
        audioAmplitude.intValue = amplitude
    }

}
