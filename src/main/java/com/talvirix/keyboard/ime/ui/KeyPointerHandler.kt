/*
 * Handles touch input for one keyboard key, choosing the behavior by key type. The space bar hands
 * each gesture to awaitSpaceGesture with thresholds in pixels. Backspace deletes once on touch
 * down, then repeats faster the longer it is held. Other keys use tap detection: character keys
 * show a popup preview while pressed, and a long press either stores an alternate output to send
 * on release or calls onKeyLongPress. The gestures share state through MutableState fields:
 * isPressed, isLongPressing and currentLongPressOutput are set during a gesture and reset on
 * release, and the button geometry is read when popup info is built.
 */
package com.talvirix.keyboard.ime.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyboardMode

/**
 * Custom pointer input handler that manages all touch interactions for keyboard keys.
 */
internal class KeyPointerHandler(
    private val key: Key,
    private val onSpaceLongPress: (() -> Unit)?,
    private val onSpaceSwipeUpState: ((Boolean) -> Unit)?,
    private val onSpaceReleased: ((Boolean) -> Unit)?,
    private val onSpaceSwipe: (() -> Unit)?,
    private val onKeyPress: (Key) -> Unit,
    private val isPressed: MutableState<Boolean>,
    private val spaceWasLongPressed: MutableState<Boolean>,
    private val onPopupShow: ((PressedKeyInfo) -> Unit)?,
    private val isShiftActive: Boolean,
    private val onKeyLongPress: ((Key) -> Unit)?,
    private val isLongPressing: MutableState<Boolean>,
    private val currentLongPressOutput: MutableState<String?>,
    private val buttonPosition: MutableState<Offset>,
    private val buttonWidth: MutableState<Float>,
    private val buttonHeight: MutableState<Float>,
    private val currentMode: KeyboardMode?,
    private val onPopupHide: (() -> Unit)?
) : PointerInputEventHandler {

    /**
     * The gesture routine is chosen once, by the key's type, for the whole life of this pointer
     * input coroutine.
     */
    override suspend fun PointerInputScope.invoke() {
        when (key) {
            is Key.Action.Space -> spaceKeyGesture()
            is Key.Action.Backspace -> backspaceKeyGesture()
            else -> defaultKeyGesture()
        }
    }

    /**
     * Space bar gesture handling: tap, long press, and swipe detection.
     */
    private suspend fun PointerInputScope.spaceKeyGesture() {
        // dp values are turned into pixels with the scope's screen density, so the distances are
        // the same on every display.
        val swipeThreshold = 60.dp.toPx()
        val swipeHoldThreshold = 50.dp.toPx()
        val longPressTimeoutMs = viewConfiguration.longPressTimeoutMillis
        // awaitEachGesture starts the next gesture only after all pointers from the previous one
        // are up.
        awaitEachGesture {
            awaitSpaceGesture(
                longPressTimeoutMs = longPressTimeoutMs,
                onSpaceLongPress = onSpaceLongPress,
                onSpaceSwipeUpState = onSpaceSwipeUpState,
                swipeUpThresholdPx = swipeHoldThreshold,
                onSpaceReleased = onSpaceReleased,
                swipeThresholdPx = swipeThreshold,
                onSpaceSwipe = onSpaceSwipe,
                onKeyPress = onKeyPress,
                key = key,
                isPressed = isPressed,
                spaceWasLongPressed = spaceWasLongPressed
            )
        }
    }

    /**
     * Backspace key gesture handling: tap, hold for rapid firing.
     */
    private suspend fun PointerInputScope.backspaceKeyGesture() {
        awaitEachGesture {
            // requireUnconsumed = false lets the press count even if another handler has already
            // consumed the down event.
            awaitFirstDown(requireUnconsumed = false)
            isPressed.value = true
            // The first deletion happens right on touch down, before the code knows whether this
            // is a tap or a hold.
            onKeyPress(key)
            // A release within 400 ms is a plain tap with one press already sent. A timeout (null)
            // starts auto-repeat; events that are not a release are skipped while waiting.
            val firstEvent = withTimeoutOrNull(400) {
                var e = awaitPointerEvent()
                while (e.changes.firstOrNull()?.pressed != false) e = awaitPointerEvent()
                e
            }
            // A null firstEvent (timeout) gives isUp false, so a hold of more than 400 ms falls
            // through to auto-repeat.
            val isUp = firstEvent?.changes?.firstOrNull()?.pressed == false
            if (isUp) {
                isPressed.value = false
                return@awaitEachGesture
            }
            // Elapsed time is counted from the start of repeating, not from touch down. For
            // example, 1000 ms into repeating, the interval is 40 ms.
            val startTime = System.currentTimeMillis()
            while (true) {
                // Each loop pass deletes before it waits, so the first repeat fires right after
                // the 400 ms hold.
                onKeyPress(key)
                val currentTime = System.currentTimeMillis()
                val duration = currentTime - startTime
                // Repeat faster the longer the key is held
                val repeatInterval = when {
                    duration > 2500 -> 15L
                    duration > 1500 -> 25L
                    duration > 800 -> 40L
                    else -> 70L
                }
                // A timeout returns null, so the loop runs again. Held 2000 ms into repeating,
                // this gives one deletion every 25 ms.
                val event = withTimeoutOrNull(repeatInterval) {
                    var e = awaitPointerEvent()
                    while (e.changes.firstOrNull()?.pressed != false) e = awaitPointerEvent()
                    e
                }
                if (event?.changes?.firstOrNull()?.pressed == false) {
                    break
                }
            }
            isPressed.value = false
        }
    }

    /**
     * Default key gesture handling: tap for press, long press for alternate output, popup preview.
     */
    private suspend fun PointerInputScope.defaultKeyGesture() = detectTapGestures(
        onPress = {
            isPressed.value = true
            if (key is Key.Character && currentMode != KeyboardMode.NUMBERS) {
                // The preview shows for character keys outside NUMBERS mode. longPressOutput is
                // null here because no long press has happened yet.
                onPopupShow?.invoke(
                    PressedKeyInfo(
                        displayText = key.display,
                        offset = buttonPosition.value,
                        buttonWidth = buttonWidth.value,
                        buttonHeight = buttonHeight.value,
                        isShiftActive = isShiftActive,
                        shiftDisplay = key.shiftDisplay,
                        longPressOutput = null,
                        null
                    )
                )
            }
            try {
                // The finally block runs whether the pointer lifted or the gesture was cancelled.
                tryAwaitRelease()
            } finally {
                isPressed.value = false
                // The alternate output is sent on release, not when the long press fires.
                // detectTapGestures does not call onTap after onLongPress, so this is the only key
                // press for that gesture.
                if (isLongPressing.value && currentLongPressOutput.value != null) {
                    if (key is Key.Character && key.longPressOutput != null) {
                        // The stored output is used as both fields of a new Character key.
                        onKeyPress(Key.Character(currentLongPressOutput.value!!, currentLongPressOutput.value!!))
                    }
                }
                // These flags are cleared so the next gesture on this key starts with no
                // long-press state.
                isLongPressing.value = false
                currentLongPressOutput.value = null
                if (key is Key.Character) {
                    // Hiding covers every Character key, including those in NUMBERS mode where no
                    // popup was shown.
                    onPopupHide?.invoke()
                }
            }
        },
        onTap = { onKeyPress(key) },
        onLongPress = {
            val charKey = key as? Key.Character
            if (charKey?.longPressOutput != null) {
                // Both values are read back in the onPress finally block when the key is released.
                isLongPressing.value = true
                currentLongPressOutput.value = charKey.longPressOutput
                // The popup is shown again, now with longPressOutput, to preview the alternate
                // character.
                onPopupShow?.invoke(
                    PressedKeyInfo(
                        displayText = charKey.display,
                        offset = buttonPosition.value,
                        buttonWidth = buttonWidth.value,
                        buttonHeight = buttonHeight.value,
                        isShiftActive = isShiftActive,
                        shiftDisplay = charKey.shiftDisplay,
                        longPressOutput = charKey.longPressOutput,
                        null
                    )
                )
            }
            if (charKey == null && onKeyLongPress != null) {
                // Only non-character keys reach this call. Character keys with no longPressOutput
                // do nothing extra on a long press.
                onKeyLongPress(key)
            }
        }
    )

}
