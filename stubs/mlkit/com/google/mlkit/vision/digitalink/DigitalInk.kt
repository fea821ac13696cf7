/*
 * Stands in for ML Kit digital ink recognition (com.google.mlkit:digital-ink-recognition), which
 * Maven Central does not serve: the ink, model and recognizer types MLKitHandwritingRecognizer
 * uses. Recognition hands the strokes to Debian's Zinnia (the `zinnia` command of zinnia-utils)
 * with the downloaded copy of Tegaki's Zinnia model for the language (tegaki-zinnia-simplified-
 * chinese for zh-Hans), and returns Zinnia's n-best characters in its order.
 */
package com.google.mlkit.vision.digitalink

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.model.RemoteModelManager
import java.io.File

class DigitalInkRecognitionModelIdentifier private constructor(
    val languageTag: String,
    internal val zinniaModel: File,
) {
    companion object {
        /** Tegaki's Zinnia models as Debian installs them, by the tags they serve. */
        private val ZINNIA_MODELS = mapOf(
            "zh-Hans-CN" to "handwriting-zh_CN.model",
            "zh-Hans" to "handwriting-zh_CN.model",
        )

        /** Null for a tag no model serves, as in ML Kit. */
        @JvmStatic
        fun fromLanguageTag(languageTag: String): DigitalInkRecognitionModelIdentifier? =
            ZINNIA_MODELS[languageTag]?.let {
                DigitalInkRecognitionModelIdentifier(languageTag, File("/usr/share/tegaki/models/zinnia", it))
            }
    }
}

class DigitalInkRecognitionModel private constructor(
    val modelIdentifier: DigitalInkRecognitionModelIdentifier,
) : RemoteModel {
    override val modelName: String get() = modelIdentifier.languageTag
    override val sourceFile: File get() = modelIdentifier.zinniaModel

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
        try {
            check(!closed) { "recognizer closed" }
            Tasks.forResult(RecognitionResult(runZinnia(ink).map { RecognitionCandidate(it) }))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    /**
     * Zinnia reads a character as an S-expression of integer points inside a width x height box.
     * The ink carries canvas coordinates and no box, so the box is the square around the ink's
     * bounds with a margin: a lone horizontal stroke then sits across the middle, as in 一.
     */
    private fun runZinnia(ink: Ink): List<String> {
        val model = RemoteModelManager.localFile(options.model)
        check(model.isFile) { "model ${options.model.modelName} not downloaded" }
        val points = ink.strokes.flatMap { it.points }
        if (points.isEmpty()) return emptyList()
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        val side = maxOf(maxX - minX, maxY - minY, 1f) * 1.25f
        val left = (minX + maxX - side) / 2
        val top = (minY + maxY - side) / 2
        val strokes = ink.strokes.filter { it.points.isNotEmpty() }.joinToString("") { stroke ->
            stroke.points.joinToString("", "(", ")") { p ->
                "(${((p.x - left) * BOX / side).toInt()} ${((p.y - top) * BOX / side).toInt()})"
            }
        }
        val process = ProcessBuilder("zinnia", "-m", model.path, "-n", "$N_BEST").start()
        process.outputStream.bufferedWriter().use {
            it.write("(character (width $BOX)(height $BOX)(strokes $strokes))\n")
        }
        val output = process.inputStream.bufferedReader().readLines()
        check(process.waitFor() == 0) { "zinnia failed: " + process.errorStream.bufferedReader().readText() }
        // Answer lines are "<character> <score>" after the "Answer:" line.
        return output.dropWhile { !it.startsWith("Answer:") }.drop(1)
            .mapNotNull { line -> line.substringBefore(' ').takeIf { it.isNotEmpty() } }
    }

    fun close() {
        closed = true
    }
}

private const val BOX = 1000
private const val N_BEST = 10

object DigitalInkRecognition {
    @JvmStatic
    fun getClient(options: DigitalInkRecognizerOptions): DigitalInkRecognizer = DigitalInkRecognizer(options)
}
