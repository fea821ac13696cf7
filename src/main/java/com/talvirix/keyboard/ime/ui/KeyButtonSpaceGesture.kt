/*
 * Follows one pointer gesture on the space key from first down to release and classifies it as a
 * long press, a horizontal swipe or a tap. Events are awaited with a timeout, and a timeout with
 * no event marks the long press. On release the total displacement picks exactly one callback.
 */
package com.talvirix.keyboard.ime.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.talvirix.keyboard.ime.model.Key
import kotlin.math.abs

/**
 * Обработать жест пробела: тап / свайп / долгое нажатие с возможным свайпом вверх.
 */
internal suspend fun AwaitPointerEventScope.awaitSpaceGesture(
    longPressTimeoutMs: Long,
    onSpaceLongPress: (() -> Unit)?,
    onSpaceSwipeUpState: ((Boolean) -> Unit)?,
    swipeUpThresholdPx: Float,
    onSpaceReleased: ((Boolean) -> Unit)?,
    swipeThresholdPx: Float,
    onSpaceSwipe: (() -> Unit)?,
    onKeyPress: (Key) -> Unit,
    key: Key,
    isPressed: MutableState<Boolean>,
    spaceWasLongPressed: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    isPressed.value = true
    val downPos = down.position
    var lastPos = downPos
    var longPressFired = false
    var released = false
    var isSwipingUp = false
    val downTime = System.currentTimeMillis()

    while (true) {
        // The wait shrinks so the long press fires about longPressTimeoutMs after the down, even
        // while moves keep arriving. For example, 500 ms with 320 elapsed waits 180. coerceAtLeast
        // keeps it positive once the deadline has passed.
        val remaining = if (!longPressFired) {
            (longPressTimeoutMs - (System.currentTimeMillis() - downTime)).coerceAtLeast(1L)
        } else {
            // После долгого нажатия ждём следующего события до 60 секунд.
            60_000L
        }
        val event = withTimeoutOrNull(remaining) { awaitPointerEvent() }
        // After the long press, a null from a timeout is ignored and the loop keeps waiting.
        if (event == null && !longPressFired) {
            longPressFired = true
            spaceWasLongPressed.value = true
            onSpaceLongPress?.invoke()
        } else if (event != null) {
            event.changes.firstOrNull()?.let { change ->
                lastPos = change.position
                if (longPressFired) {
                    // Screen y grows downward, so upward travel is downPos.y minus lastPos.y. The
                    // callback fires only when the state flips.
                    val nowUp = (downPos.y - lastPos.y) > swipeUpThresholdPx
                    if (nowUp != isSwipingUp) {
                        isSwipingUp = nowUp
                        onSpaceSwipeUpState?.invoke(nowUp)
                    }
                }
                // Only the first pointer change is read.
                if (!change.pressed) released = true
            }
        }
        if (released) break
    }

    isPressed.value = false
    // После отпускания сбрасываем состояние свайпа вверх.
    onSpaceSwipeUpState?.invoke(false)

    val dx = lastPos.x - downPos.x
    val dy = downPos.y - lastPos.y
    // The long-press path reports whether the finger ended above the swipe-up threshold.
    if (spaceWasLongPressed.value) {
        onSpaceReleased?.invoke(dy > swipeUpThresholdPx)
        spaceWasLongPressed.value = false
    } else if (abs(dx) > swipeThresholdPx) {
        onSpaceSwipe?.invoke()
    } else {
        onKeyPress(key)
    }
}
