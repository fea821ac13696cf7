/*
 * Builds a bar of two hold-to-talk microphone buttons with a camera button between them, with the
 * row forced into right-to-left layout. Each microphone reads raw pointer events through a local
 * modifier extension and passes vertical press, drag and release positions to its own three
 * callbacks, while the camera button only forwards a click.
 */
package com.talvirix.keyboard.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

// Lays out the camera button between the two speech buttons, always right to left.
@Composable
fun SpeechAndCameraBar(
    onCameraClick: () -> Unit,
    onZhSpeechDown: (Float) -> Unit,
    onZhSpeechMove: (Float) -> Unit,
    onZhSpeechUp: (Boolean) -> Unit,
    onUgSpeechDown: (Float) -> Unit,
    onUgSpeechMove: (Float) -> Unit,
    onUgSpeechUp: (Boolean) -> Unit,
    isRecording: Boolean = false,
    currentLanguage: String? = null,
    modifier: Modifier = Modifier,
    layoutSpec: TranslateLayoutSpec = TranslateLayoutSpec.forScreen(Int.MAX_VALUE)
) {
    // Under Rtl the Row puts its first child at the right end, so the Ug microphone sits on the
    // right and the Zh microphone on the left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // Reports press, drag and release positions of a hold-to-talk button
        fun Modifier.speechGestures(
            onDown: (Float) -> Unit,
            onMove: (Float) -> Unit,
            onUp: (Boolean) -> Unit
        ): Modifier = pointerInput(onDown, onMove, onUp) {
            // Because pointerInput is keyed on the three callbacks, this loop restarts whenever
            // any of them changes identity; each pass handles one press from first touch to
            // release.
            awaitEachGesture {
                val down = awaitFirstDown()
                onDown(down.position.y)
                // Y is in the box's own coordinates, so a press at y=20 with no movement ends with
                // onUp(false), while dragging to y=-15 before lifting gives onUp(true).
                var lastY = down.position.y
                while (true) {
                    // Only the pointer that started the press is followed, and an event without it
                    // ends the loop.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    // The lifting event breaks before lastY is updated, so the last pressed
                    // position is reported.
                    if (!change.pressed) break
                    lastY = change.position.y
                    onMove(lastY)
                }
                // Releasing above the button cancels the recording
                onUp(lastY < 0f)
            }
        }

        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.speechGestures(onUgSpeechDown, onUgSpeechMove, onUgSpeechUp),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Outlined.Mic, contentDescription = null)
            }
            IconButton(onClick = onCameraClick) {
                Icon(
                    Icons.Outlined.CameraAlt,
                    contentDescription = "Camera Translator"
                )
            }
            Box(
                modifier = Modifier.speechGestures(onZhSpeechDown, onZhSpeechMove, onZhSpeechUp),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Outlined.Mic, contentDescription = null)
            }
        }
    }
}
