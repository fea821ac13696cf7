/*
 * Turns drag gestures into handwriting strokes. A drag start opens a new point list, each move
 * appends the pointer position, and drag end moves the finished stroke into the shared stroke
 * list. It then passes the full stroke list and the current canvas width and height to
 * scheduleRecognition. All of this state lives in MutableState holders supplied by the caller, so
 * whoever owns those holders sees each change.
 */
package com.talvirix.keyboard.ime.layout

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

import com.talvirix.keyboard.ime.engine.HandwritingRecognizer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class HandwritingDragHandler(
    private val currentStrokeDelegate: MutableState<List<Offset>>,
    private val strokesDelegate: MutableState<List<List<Offset>>>,
    private val canvasSizeDelegate: MutableState<IntSize>,
    private val coroutineScope: CoroutineScope,
    private val recognitionJobDelegate: MutableState<Job?>,
    private val recognizer: HandwritingRecognizer,
    private val onCandidatesReady: (List<String>) -> Unit
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset ->
                currentStrokeDelegate.value = listOf(offset)
            },
            onDragEnd = {
                val stroke = currentStrokeDelegate.value
                currentStrokeDelegate.value = emptyList()
                // Strokes with fewer than two points are discarded.
                if (stroke.size >= 2) {
                    // A new list is built instead of mutating the old one, so the state holder
                    // receives a new value. For example, with two earlier strokes, updated holds
                    // three.
                    val updated = strokesDelegate.value + listOf(stroke)
                    strokesDelegate.value = updated
                    // The canvas size is read at drag end, so recognition uses whatever size was
                    // last stored in the holder.
                    val size = canvasSizeDelegate.value
                    scheduleRecognition(
                        coroutineScope, recognitionJobDelegate, recognizer,
                        onCandidatesReady, updated, size.width, size.height
                    )
                }
            }
        ) { change, _ ->
            change.consume()
            // Consuming the change keeps other pointer handlers from acting on it. Each move event
            // adds one point, so a start followed by four moves yields a five-point stroke.
            currentStrokeDelegate.value = currentStrokeDelegate.value + change.position
        }
    }
}
