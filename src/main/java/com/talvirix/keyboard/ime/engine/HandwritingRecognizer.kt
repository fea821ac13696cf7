package com.talvirix.keyboard.ime.engine

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset

interface HandwritingRecognizer {
    val isReady: Boolean
    /**
     * Returns candidate strings for the bitmap. Callers can check isReady before calling.
     */
    suspend fun recognize(bitmap: Bitmap): List<String>

    /** 默认 false：为 true 时调用方可使用 [recognizeStrokes] 走轨迹识别；false 则走 bitmap 渲染路径。 */
    val supportsStrokes: Boolean get() = false

    /**
     * 轨迹识别入口（仅当 [supportsStrokes] == true 时有意义）。
     * 默认实现返回空列表；需要轨迹识别的实现需 override。
     */
    suspend fun recognizeStrokes(strokes: List<List<Offset>>, width: Int, height: Int): List<String> = emptyList()
}
