/*
 * Stands in for ML Kit digital ink recognition (com.google.mlkit:digital-ink-recognition), which
 * Maven Central does not serve: the ink, model and recognizer types MLKitHandwritingRecognizer
 * uses. This build has no recognition engine behind the recognizer yet, so recognize() fails its
 * task and the caller shows no candidates; the strokes are kept as given.
 */
package com.google.mlkit.vision.digitalink

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModel

class DigitalInkRecognitionModelIdentifier private constructor(val languageTag: String) {
    companion object {
        @JvmStatic
        fun fromLanguageTag(languageTag: String): DigitalInkRecognitionModelIdentifier? =
            languageTag.takeIf { it.isNotBlank() }?.let { DigitalInkRecognitionModelIdentifier(it) }
    }
}

class DigitalInkRecognitionModel private constructor(
    val modelIdentifier: DigitalInkRecognitionModelIdentifier,
) : RemoteModel {
    override val modelName: String get() = modelIdentifier.languageTag

    class Builder(private val identifier: DigitalInkRecognitionModelIdentifier) {
        fun build(): DigitalInkRecognitionModel = DigitalInkRecognitionModel(identifier)
    }

    companion object {
        @JvmStatic
        fun builder(identifier: DigitalInkRecognitionModelIdentifier): Builder = Builder(identifier)
    }
}

class DigitalInkRecognizerOptions private constructor(val model: DigitalInkRecognitionModel) {
    class Builder(private val model: DigitalInkRecognitionModel) {
        fun build(): DigitalInkRecognizerOptions = DigitalInkRecognizerOptions(model)
    }

    companion object {
        @JvmStatic
        fun builder(model: DigitalInkRecognitionModel): Builder = Builder(model)
    }
}

class Ink private constructor(val strokes: List<Stroke>) {
    class Point private constructor(val x: Float, val y: Float) {
        companion object {
            @JvmStatic
            fun create(x: Float, y: Float): Point = Point(x, y)
        }
    }

    class Stroke private constructor(val points: List<Point>) {
        class Builder {
            private val points = mutableListOf<Point>()
            fun addPoint(point: Point): Builder = apply { points += point }
            fun build(): Stroke = Stroke(points.toList())
        }

        companion object {
            @JvmStatic
            fun builder(): Builder = Builder()
        }
    }

    class Builder {
        private val strokes = mutableListOf<Stroke>()
        fun addStroke(stroke: Stroke): Builder = apply { strokes += stroke }
        fun build(): Ink = Ink(strokes.toList())
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

class RecognitionCandidate(val text: String)

class RecognitionResult(val candidates: List<RecognitionCandidate>)

class DigitalInkRecognizer internal constructor(val options: DigitalInkRecognizerOptions) {
    private var closed = false

    fun recognize(ink: Ink): Task<RecognitionResult> =
        if (closed) {
            Tasks.forException(IllegalStateException("recognizer closed"))
        } else {
            Tasks.forException(UnsupportedOperationException(
                "no handwriting engine for ${options.model.modelName} (${ink.strokes.size} strokes)"
            ))
        }

    fun close() {
        closed = true
    }
}

object DigitalInkRecognition {
    @JvmStatic
    fun getClient(options: DigitalInkRecognizerOptions): DigitalInkRecognizer = DigitalInkRecognizer(options)
}
