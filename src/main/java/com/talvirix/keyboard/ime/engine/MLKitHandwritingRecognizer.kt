/*
 * Recognizes handwritten simplified Chinese by feeding stroke points to ML Kit's on-device digital
 * ink recognizer, with image input unsupported. Construction only starts an asynchronous check,
 * and the recognizer client is created once the model is known to be on the device. That happens
 * either in that check's success callback or after downloadModel finishes. recognizer and _isReady
 * are shared by initRecognizer, deleteModel and close. Until initRecognizer runs, recognizeStrokes
 * returns an empty list.
 */
package com.talvirix.keyboard.ime.engine

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.ui.geometry.Offset
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.vision.digitalink.DigitalInkRecognition
import com.google.mlkit.vision.digitalink.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.DigitalInkRecognitionModelIdentifier
import com.google.mlkit.vision.digitalink.DigitalInkRecognizer
import com.google.mlkit.vision.digitalink.DigitalInkRecognizerOptions
import com.google.mlkit.vision.digitalink.Ink
import kotlinx.coroutines.tasks.await

class MLKitHandwritingRecognizer : HandwritingRecognizer {

    companion object {
        private const val TAG = "MLKitHandwriting"
        private const val LANGUAGE_TAG = "zh-Hans-CN" // 中文简体
        private const val MAX_CANDIDATES = 10
    }

    /**
     * fromLanguageTag can yield null, and then model is null and every public operation returns
     * false or an empty list.
     */
    private val modelIdentifier = DigitalInkRecognitionModelIdentifier.fromLanguageTag(LANGUAGE_TAG)
    private val model = modelIdentifier?.let {
        DigitalInkRecognitionModel.builder(it).build()
    }

    private var recognizer: DigitalInkRecognizer? = null
    private val remoteModelManager = RemoteModelManager.getInstance()

    private var _isReady = false
    override val isReady: Boolean get() = _isReady

    override val supportsStrokes = true

    /**
     * The check completes later, so isReady can still be false right after construction even when
     * the model exists.
     */
    init {
        // Check if model is already downloaded
        model?.let {
            remoteModelManager.isModelDownloaded(it)
                .addOnSuccessListener { isDownloaded ->
                    if (isDownloaded) {
                        initRecognizer()
                    }
                    Log.d(TAG, "模型已下载: $isDownloaded")
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "检查模型状态失败", e)
                }
        }
    }

    private fun initRecognizer() {
        // Both the init callback and downloadModel can reach this point, and this guard keeps a
        // second client from being created.
        if (recognizer != null) return
        model?.let {
            val options = DigitalInkRecognizerOptions.builder(it).build()
            recognizer = DigitalInkRecognition.getClient(options)
            _isReady = true
            Log.d(TAG, "识别器初始化完成")
        }
    }

    suspend fun downloadModel(): Boolean {
        val model = this.model ?: return false
        return try {
            val conditions = DownloadConditions.Builder().build()
            // await suspends until the download task finishes, and a failed task throws into the
            // catch, so the method returns false.
            remoteModelManager.download(model, conditions).await()
            initRecognizer()
            Log.d(TAG, "模型下载成功")
            true
        } catch (e: Exception) {
            Log.e(TAG, "模型下载失败", e)
            false
        }
    }

    suspend fun isModelDownloaded(): Boolean {
        val model = this.model ?: return false
        return try {
            remoteModelManager.isModelDownloaded(model).await()
        } catch (e: Exception) {
            Log.e(TAG, "检查模型状态失败", e)
            false
        }
    }

    suspend fun deleteModel(): Boolean {
        val model = this.model ?: return false
        return try {
            remoteModelManager.deleteDownloadedModel(model).await()
            // The client is closed only after the deletion succeeds, so if deletion throws, the
            // recognizer stays usable.
            recognizer?.close()
            recognizer = null
            _isReady = false
            true
        } catch (e: Exception) {
            Log.e(TAG, "删除模型失败", e)
            false
        }
    }

    /**
     * supportsStrokes is true so that callers use recognizeStrokes instead of this method.
     */
    override suspend fun recognize(bitmap: Bitmap): List<String> {
        // This implementation returns empty; use recognizeStrokes instead
        return emptyList()
    }

    /**
     * 使用笔画数据进行识别
     * @param strokes 笔画列表，每个笔画是点列表
     * @param width Canvas 宽度
     * @param height Canvas 高度
     */
    override suspend fun recognizeStrokes(
        strokes: List<List<Offset>>,
        width: Int,
        height: Int
    ): List<String> {
        // If no model has been downloaded or the recognizer was closed, this returns no candidates
        // rather than an error.
        val recognizer = this.recognizer ?: return emptyList()

        if (strokes.isEmpty()) {
            return emptyList()
        }

        // 转换 Offset 列表为 MLKit Ink
        val inkBuilder = Ink.builder()

        for (stroke in strokes) {
            // Empty strokes are skipped, but if every stroke is empty, an Ink with no strokes is
            // still sent to the recognizer.
            if (stroke.isEmpty()) continue

            val strokeBuilder = Ink.Stroke.builder()
            for (point in stroke) {
                // Points carry only x and y with no timestamps, and width and height are not used.
                strokeBuilder.addPoint(
                    Ink.Point.create(point.x, point.y)
                )
            }
            inkBuilder.addStroke(strokeBuilder.build())
        }

        return try {
            val result = recognizer.recognize(inkBuilder.build()).await()
            // The recognizer's ranking order is kept, so with 15 candidates the first 10 texts are
            // returned.
            result.candidates
                .take(MAX_CANDIDATES)
                .map { it.text }
        } catch (e: Exception) {
            Log.e(TAG, "识别失败", e)
            emptyList()
        }
    }

    /**
     * The client is reset so that a later downloadModel call can create a new one through
     * initRecognizer.
     */
    fun close() {
        recognizer?.close()
        recognizer = null
        _isReady = false
    }
}
