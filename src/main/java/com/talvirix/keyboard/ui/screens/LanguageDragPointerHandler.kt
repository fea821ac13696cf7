/*
 * Turns a horizontal swipe into a switch between the "uy" and "zh" languages, handling one gesture
 * per pass of an endless loop. It follows a drag only after touch slop is reached, writing a
 * bounded offset into the caller's dragOffset and raising isDragging while it does. On release, an
 * offset beyond dragThreshold may flip selectedLanguage, and then both drag states are reset.
 */
package com.talvirix.keyboard.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

private class LanguageDragPointerHandler(
    private val dragThreshold: Float,
    private val isDragging: MutableState<Boolean>,
    private val dragOffset: MutableFloatState,
    private val selectedLanguage: MutableState<String>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // A press that another handler has already consumed still starts a gesture here.
                val down = awaitFirstDown(requireUnconsumed = false)
                var totalDrag = Offset.Zero
                var dragged = false
                // The slop callback consumes the change and keeps only the overshoot past slop, so
                // the drag starts without a jump.
                var change: PointerInputChange? = awaitTouchSlopOrCancellation(
                    down.id,
                    onTouchSlopReached = { topChange, overSlop ->
                        topChange.consume()
                        totalDrag = overSlop
                        dragged = true
                    }
                )

                // The slop wait repeats while a change comes back unconsumed, and stops on null
                // (lift or cancel) or on a change consumed by the callback.
                while (change != null && !change.isConsumed) {
                    change = awaitTouchSlopOrCancellation(
                        down.id,
                        onTouchSlopReached = { topChange, overSlop ->
                            topChange.consume()
                            totalDrag = overSlop
                            dragged = true
                        }
                    )
                }

                // A tap never sets dragged, so it goes straight to the reset.
                if (change != null && dragged) {
                    isDragging.value = true
                    dragOffset.floatValue = totalDrag.x
                    drag(change.id) { pointerChange ->
                        val dragAmount = pointerChange.positionChange().x
                        val newOffset = dragOffset.floatValue + dragAmount
                        val currentLang = selectedLanguage.value
                        // Dragging past the edge language is damped; otherwise the offset is clamped
                        val boundedOffset = when {
                            // With a threshold of 100, an offset of 50 on "uy" becomes 15. On
                            // "zh", -50 becomes -15. Any other offset is held within -200..200, so
                            // 250 becomes 200.
                            currentLang == "uy" && newOffset > 0 -> newOffset * 0.3f
                            currentLang == "zh" && newOffset < 0 -> newOffset * 0.3f
                            else -> newOffset.coerceIn(-dragThreshold * 2, dragThreshold * 2)
                        }
                        dragOffset.floatValue = boundedOffset
                        pointerChange.consume()
                    }

                    // Only an offset beyond the threshold switches language. For example, -150 on
                    // "uy" selects "zh", while 80 changes nothing.
                    if (abs(dragOffset.floatValue) > dragThreshold) {
                        if (dragOffset.floatValue > 0) {
                            if (selectedLanguage.value == "zh") {
                                selectedLanguage.value = "uy"
                            }
                        } else if (selectedLanguage.value == "uy") {
                            selectedLanguage.value = "zh"
                        }
                    }
                }

                // This runs after every gesture, including taps and cancelled drags, so the offset
                // always returns to zero.
                dragOffset.floatValue = 0f
                isDragging.value = false
            }
        }
    }
}
