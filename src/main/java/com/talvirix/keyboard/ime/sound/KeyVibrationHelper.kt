/*
 * Gives a short haptic pulse for each key press. The vibrator is looked up once at construction,
 * through VibratorManager on API 31 and above and through the older vibrator service otherwise.
 * vibrate does nothing when no vibrator was found, when the device reports none, or when the call
 * throws.
 */
package com.talvirix.keyboard.ime.sound

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * 按键震动反馈。
 *
 * 使用 [VibrationEffect.createOneShot]：
 * - SDK 31+：用 [VibratorManager.getDefaultVibrator]。
 * - SDK < 31：用 `Context.VIBRATOR_SERVICE`。
 */
class KeyVibrationHelper(
    private val appContext: Context,
) {
    private val vibrator: Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm =
                appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                    as? VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

    fun vibrate() {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        try {
            v.vibrate(VibrationEffect.createOneShot(DURATION_MS, AMPLITUDE))
        } catch (_: Exception) {
            // 震动失败时静默忽略
        }
    }

    companion object {
        private const val DURATION_MS = 15L
        /**
         * Amplitude uses the 1 to 255 scale of VibrationEffect, so 80 is a light pulse lasting 15
         * ms.
         */
        private const val AMPLITUDE = 80
    }
}
