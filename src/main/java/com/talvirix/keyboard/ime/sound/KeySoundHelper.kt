/*
 * Plays a short key-click sound through a SoundPool built in the constructor. Loading is
 * asynchronous: the completion listener stores the sample id only on success, and playKeyClick
 * stays silent until that id is nonzero. release tears the pool down once and resets the id, so
 * later plays return early. The fields are volatile so writes from the load callback and from
 * release are seen by other threads.
 */
package com.talvirix.keyboard.ime.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log
import com.talvirix.keyboard.R

/**
 * 按键音效。
 *
 * - [playKeyClick]：击键反馈音（[R.raw.effect_tick]）
 */
class KeySoundHelper(
    private val appContext: Context,
) {
    @Volatile private var isReleased = false

    @Volatile private var soundPool: SoundPool? = null

    @Volatile private var effectTickSoundId: Int = 0

    init {
        try {
            // USAGE_ASSISTANCE_SONIFICATION + SONIFICATION：键盘辅助操作音。
            soundPool =
                SoundPool
                    .Builder()
                    .setMaxStreams(MAX_STREAMS)
                    .setAudioAttributes(
                        AudioAttributes
                            .Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    ).build()

            // 资源异步加载；status == 0 表示成功，此时才记录 soundID。
            soundPool?.setOnLoadCompleteListener { _, sampleId, status ->
                if (status == 0) {
                    // A successful id is nonzero, so zero doubles as the not-ready marker that
                    // playKeyClick checks.
                    effectTickSoundId = sampleId
                } else {
                    Log.w(TAG, "effect_tick load failed, status=$status")
                }
            }

            // use closes the descriptor once load has read it; if openRawResourceFd yields null,
            // the elvis branch logs a warning instead.
            appContext.resources
                .openRawResourceFd(R.raw.effect_tick)
                ?.use { fd -> soundPool?.load(fd, 1) }
                ?: Log.w(TAG, "effect_tick resource not found")
        } catch (e: Exception) {
            // A failure here leaves the pool null or the id at zero, so the helper stays silent
            // instead of failing construction.
            Log.e(TAG, "KeySoundHelper init failed", e)
        }
    }

    /**
     * 播放按键反馈音。
     * 若已释放或 SoundPool / 音效未就绪，静默 return。
     */
    fun playKeyClick() {
        if (isReleased) return
        val pool = soundPool ?: return
        if (effectTickSoundId == 0) return
        try {
            // Half volume on both channels, priority 1, no loop (0) and normal playback rate 1.0.
            pool.play(effectTickSoundId, 0.5f, 0.5f, 1, 0, 1.0f)
        } catch (e: Exception) {
            Log.w(TAG, "playKeyClick failed", e)
        }
    }

    /**
     * 释放 SoundPool 资源。生命周期结束时调用。
     */
    fun release() {
        if (isReleased) return
        // The flag is set first so repeated release calls return at once and later playKeyClick
        // calls stop at the first check.
        isReleased = true
        try {
            soundPool?.release()
        } catch (e: Exception) {
            Log.w(TAG, "release failed", e)
        }
        soundPool = null
        effectTickSoundId = 0
    }

    companion object {
        private const val TAG = "KeySoundHelper"
        // 同时播放的最大流数
        private const val MAX_STREAMS = 2
    }
}
