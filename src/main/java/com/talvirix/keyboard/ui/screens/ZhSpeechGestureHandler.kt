/*
 * Turns each touch on the Chinese speech button into down, move and up callbacks that carry the
 * pointer's vertical position. For every gesture it reports the first down's y, then the y of each
 * pressed pointer on every later event. Once no pointer is pressed, it calls the up callback and
 * starts waiting for the next gesture.
 */
package com.talvirix.keyboard.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 中文语音手势处理器
 * 处理语音按钮的按下、移动和抬起事件，回传触点的纵坐标
 */
internal class ZhSpeechGestureHandler(
    private val onZhSpeechDown: (Float) -> Unit,
    private val onZhSpeechUp: (Boolean) -> Unit,
    private val onZhSpeechMove: (Float) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            val startY = down.position.y
            onZhSpeechDown(startY)

            while (true) {
                val event = awaitPointerEvent()
                // The gesture lasts while any pointer is pressed, so lifting one of two fingers
                // does not end it.
                val active = event.changes.any { it.pressed }

                if (active) {
                    // With several fingers down, move fires once per pressed pointer, so
                    // consecutive values may come from different fingers; changes are never
                    // consumed here.
                    event.changes.forEach { change ->
                        if (change.pressed) {
                            val currentY = change.position.y
                            onZhSpeechMove(currentY)
                        }
                    }
                } else {
                    // 所有手指均已抬起
                    onZhSpeechUp(false)
                    // Up is always reported with false here; breaking returns control to
                    // awaitEachGesture for the next press.
                    break
                }
            }
        }
    }
}
