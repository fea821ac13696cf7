/*
 * Renders a handwriting input panel: a drawing canvas that turns drag gestures into strokes, a
 * column of punctuation keys beside it, and a bottom row of action keys. Strokes live in Compose
 * state; each finished stroke is appended to the list, and scheduleRecognition restarts a delayed
 * coroutine that later sends the whole stroke list and the canvas size to the recognizer, then
 * hands the candidates to onCandidatesReady. One MutableState<Job?> is shared by the gesture
 * handler, clear actions, the clear trigger and the dispose effect, so a new stroke, a clear or
 * leaving the composition cancels any pending recognition. A LaunchedEffect keyed on the user's
 * model setting drives a status string that picks the placeholder shown over an empty canvas.
 */
package com.talvirix.keyboard.ime.layout

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardReturn
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvirix.keyboard.KeyboardSettingsManager
import com.talvirix.keyboard.ime.engine.HandwritingRecognizer
import com.talvirix.keyboard.ime.engine.MLKitHandwritingRecognizer
import com.talvirix.keyboard.ime.ui.KeyboardLayoutConfig
import com.talvirix.keyboard.ime.ui.KeyboardTheme
import com.talvirix.keyboard.ime.ui.alibabaHealthFontFamily
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 手写输入布局
 *
 * 左侧为 Canvas 画板，用户在上面书写后自动识别；右侧为常用标点栏。
 *
 * 底部功能行：
 *   拼音 | #+= | 空格 | ⌫ | Enter
 */
// 手写识别延迟（毫秒），停笔后等待用户继续写字
private const val RECOGNITION_DELAY_MS = 800L

// 常用符号列表（Canvas右侧快捷输入栏）
private val PUNCTUATION_LIST = listOf("，", "。", "！", "？", "·", "：")

/**
 * Builds the whole panel and owns all its state; callers get user input back only through the
 * callbacks, and can clear the canvas from outside by passing a new, positive clearTrigger value.
 */
@Composable
fun HandwritingLayout(
    modifier: Modifier = Modifier,
    isDarkMode: Boolean = false,
    recognizer: HandwritingRecognizer,
    clearTrigger: Int = 0,
    onCandidatesReady: (List<String>) -> Unit,
    onSwitchToPinyin: () -> Unit,
    onBackspace: () -> Unit = {},
    onSymbolInput: (String) -> Unit = {},
    onEnter: () -> Unit = {},
    onSwitchToSymbols: () -> Unit = {},
    onOpenKeyboardSettings: () -> Unit = {}
) {
    // Colors come from the theme, but the ink color is chosen here, white on dark and black on
    // light, so strokes contrast with the canvas background.
    val colors = KeyboardTheme.getColors(isDarkMode)
    val canvasBackground = colors.keyBackground
    val textColor = colors.keyTextColor
    val inkColor = if (isDarkMode) Color.White else Color.Black

    // 笔画数据：List<List<Offset>> 是多个笔画
    var strokes by remember { mutableStateOf<List<List<Offset>>>(emptyList()) }
    // The stroke being drawn is kept apart from the committed strokes so it can be painted live
    // and dropped or committed as a unit; both lists are replaced rather than mutated, so each
    // assignment is a state change that triggers a redraw.
    var currentStroke by remember { mutableStateOf<List<Offset>>(emptyList()) }

    // 记录画板尺寸
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }

    // 识别延迟Job
    val recognitionJob = remember { mutableStateOf<Job?>(null) }

    // 模型状态："checking" / "ready" / "downloading" / "failed" / "not_enabled"
    var modelStatus by remember { mutableStateOf(if (recognizer.isReady) "ready" else "checking") }

    // The settings manager is remembered once, but the enabled flag is read on every
    // recomposition, and the model check below is keyed on that flag.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settingsManager = remember { KeyboardSettingsManager.getInstance(context) }
    val isUserEnabled = settingsManager.handwritingModelEnabled

    // 初始化：若已启用则检查是否已下载，已下载则直接标记就绪，否则开始下载
    LaunchedEffect(isUserEnabled) {
        // Reruns whenever the enabled setting changes, for example after the user turns the model
        // on in settings and comes back.
        Log.d("HandwritingLayout", "LaunchedEffect: isReady=${recognizer.isReady}, modelEnabled=$isUserEnabled")

        // A recognizer that reports ready skips all download logic, whatever the setting says.
        if (recognizer.isReady) {
            modelStatus = "ready"
            return@LaunchedEffect
        }

        if (isUserEnabled) {
            // The as? cast yields null for any other recognizer type; then only an error is logged
            // and modelStatus keeps its initial value, so the "checking" hint stays on screen.
            val recognizerImpl = recognizer as? MLKitHandwritingRecognizer
            if (recognizerImpl != null) {
                // 检查模型是否已下载（但可能还未加载到内存）
                val downloaded = recognizerImpl.isModelDownloaded()
                Log.d("HandwritingLayout", "isModelDownloaded=$downloaded")
                if (downloaded) {
                    // 模型已下载，确保加载到内存
                    recognizerImpl.downloadModel()
                    modelStatus = "ready"
                } else {
                    // The status is set before the download call so the placeholder shows the
                    // download hint while it runs; the Boolean result then selects "ready" or
                    // "failed".
                    modelStatus = "downloading"
                    val success = recognizerImpl.downloadModel()
                    Log.d("HandwritingLayout", "downloadModel result=$success")
                    modelStatus = if (success) "ready" else "failed"
                }
            } else {
                Log.e("HandwritingLayout", "recognizer is not MLKitHandwritingRecognizer")
            }
        } else {
            // 未启用：不自动下载，显示提示按钮引导用户去开启
            modelStatus = "not_enabled"
        }
    }

    // 离开时取消识别任务
    DisposableEffect(Unit) {
        // Cancels a pending delayed recognition when the panel leaves composition, so candidates
        // are not delivered after the layout is gone.
        onDispose {
            recognitionJob.value?.cancel()
        }
    }

    // 监听clearTrigger变化，清空画板
    LaunchedEffect(clearTrigger) {
        // The > 0 check keeps the default value 0 from clearing the canvas on first composition;
        // unlike clearCanvas, this path does not send an empty candidate list.
        if (clearTrigger > 0) {
            recognitionJob.value?.cancel()
            strokes = emptyList()
            currentStroke = emptyList()
        }
    }

    // 缓存手势处理器
    val pointerHandler = remember(scope, recognizer, onCandidatesReady) {
        // The handler is rebuilt only when scope, recognizer or the candidate callback change; it
        // reads strokes, currentStroke and canvasSize through state, so it always sees their
        // latest values rather than those from when it was created.
        PointerInputEventHandler {
            detectDragGestures(
                onDragStart = { offset ->
                    // 取消之前的识别
                    recognitionJob.value?.cancel()
                    currentStroke = listOf(offset)
                },
                onDrag = { change, _ ->
                    change.consume()
                    currentStroke = currentStroke + change.position
                },
                onDragEnd = {
                    if (currentStroke.isNotEmpty()) {
                        // Lists are immutable and replaced on change, so currentStrokes is a fixed
                        // snapshot; strokes drawn later do not alter what this scheduled
                        // recognition receives. After a second stroke, for example, the snapshot
                        // holds both strokes, because recognition always runs on the whole
                        // drawing.
                        strokes = strokes + listOf(currentStroke)
                        val currentStrokes = strokes
                        val w = canvasSize.width
                        val h = canvasSize.height

                        // 延迟识别：等待用户确认停笔
                        scheduleRecognition(
                            scope, recognitionJob, recognizer, onCandidatesReady,
                            currentStrokes, w, h
                        )
                        // Cleared only after the stroke has been committed and recognition
                        // scheduled, so the stroke is never missing from both lists while the
                        // canvas redraws.
                        currentStroke = emptyList()
                    }
                }
            )
        }
    }

    // The panel height is fixed by the layout config; the bottom row takes 52.dp and the weighted
    // top row fills what is left.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(KeyboardLayoutConfig.keysAreaHeight)
            .background(colors.keyboardBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部区域：画板 + 右侧快捷符号栏（横向排列）
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 画板（占满剩余横向空间）
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(start = 4.dp, top = 4.dp, end = 2.dp, bottom = 2.dp)
                    .background(canvasBackground, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // Canvas 在底层，处理手势绘制
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .onSizeChanged { canvasSize = it }
                        .pointerInput(Unit, pointerHandler)
                ) {
                    // Committed strokes plus the one in progress are drawn together, so ink shows
                    // while the finger is still moving.
                    val allStrokes = strokes + if (currentStroke.isNotEmpty()) listOf(currentStroke) else emptyList()
                    allStrokes.forEach { stroke ->
                        if (stroke.size >= 2) {
                            // A path needs a start point and at least one line segment, so strokes
                            // with fewer than two points are skipped when drawing, though they
                            // stay in the stroke list.
                            val path = Path().apply {
                                moveTo(stroke[0].x, stroke[0].y)
                                stroke.drop(1).forEach { lineTo(it.x, it.y) }
                            }
                            // The stroke width of 8f is in pixels, not dp; round caps and joins
                            // keep joined segments from showing corners.
                            drawPath(
                                path = path,
                                color = inkColor,
                                style = Stroke(width = 8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                            )
                        }
                    }
                }

                // 占位提示层：覆盖在Canvas之上，画板为空时显示
                val showPlaceholder = strokes.isEmpty() && currentStroke.isEmpty()
                // The hint layer appears only while there is no ink at all, so it never covers the
                // user's writing.
                if (showPlaceholder) {
                    // Only the "not_enabled" state gets a tappable link to settings; every other
                    // state shows plain text.
                    if (modelStatus == "not_enabled") {
                        // 未启用手写模型：显示引导去设置开启的提示
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "手写模型未下载",
                                color = textColor.copy(alpha = 0.6f),
                                fontSize = 14.sp
                            )
                            Text(
                                text = "前往设置开启 →",
                                modifier = Modifier
                                    .padding(top = 6.dp)
                                    .clickable { onOpenKeyboardSettings() },
                                color = Color(0xFF4A90E2),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else {
                        // The else branch covers "ready" and any unexpected status string.
                        val hintText = when (modelStatus) {
                            "downloading" -> "正在下载手写模型…"
                            "failed" -> "模型下载失败，请在设置中重试"
                            "checking" -> "正在检查模型…"
                            else -> "请在此处书写"
                        }
                        Text(
                            text = hintText,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(16.dp),
                            color = textColor.copy(alpha = 0.5f),
                            fontSize = 14.sp
                        )
                    }
                }

                // 清空按钮（Canvas右上角）
                if (strokes.isNotEmpty() || currentStroke.isNotEmpty()) {
                    // The clear button exists only while there is ink, committed or in progress.
                    Text(
                        text = "清空",
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp)
                            .background(colors.keyboardBackground.copy(alpha = 0.7f), RoundedCornerShape(4.dp))
                            .clickable {
                                // clearCanvas cancels pending recognition, resets both stroke
                                // lists through this callback, and sends an empty candidate list
                                // so stale candidates disappear.
                                clearCanvas(onCandidatesReady, recognitionJob) {
                                    strokes = it.first; currentStroke = it.second
                                }
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = textColor.copy(alpha = 0.6f),
                        fontSize = 11.sp
                    )
                }
            }

            // 右侧快捷符号栏：常用标点符号竖排
            Column(
                modifier = Modifier
                    .width(48.dp)
                    .fillMaxHeight()
                    .padding(start = 0.dp, top = 4.dp, end = 4.dp, bottom = 2.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each punctuation key takes an equal weighted share of the column height, so six
                // keys split it into six equal rows, less the 2.dp gaps.
                PUNCTUATION_LIST.forEach { symbol ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .background(colors.keyBackground, RoundedCornerShape(6.dp))
                            .clickable { onSymbolInput(symbol) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = symbol,
                            color = textColor,
                            fontSize = 18.sp,
                            fontFamily = alibabaHealthFontFamily
                        )
                    }
                }
            }
        }

        // 底部功能行：拼音 | #+= | 空格 | ⌫ | Enter（与清空分开）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 拼音键（切换回拼音键盘）
            Box(
                modifier = Modifier
                    .weight(1.2f)
                    .fillMaxHeight()
                    .padding(vertical = 2.dp)
                    .background(colors.actionKeyBackground, RoundedCornerShape(5.dp))
                    .clickable {
                        // The canvas and candidates are cleared before switching, so a pending
                        // recognition cannot deliver candidates into the pinyin keyboard and the
                        // canvas starts empty on return.
                        clearCanvas(onCandidatesReady, recognitionJob) {
                            strokes = it.first; currentStroke = it.second
                        }
                        // Called after the clear, so the switch happens with no recognition still
                        // pending.
                        onSwitchToPinyin()
                    },
                contentAlignment = Alignment.Center
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Keyboard,
                        contentDescription = "拼音",
                        modifier = Modifier.size(16.dp),
                        tint = colors.actionKeyIconColor
                    )
                    Text(
                        text = "拼音",
                        color = colors.actionKeyTextColor,
                        fontSize = 12.sp
                    )
                }
            }

            // #+= 符号键（切换到符号键盘）
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(vertical = 2.dp)
                    .background(colors.actionKeyBackground, RoundedCornerShape(5.dp))
                    .clickable { onSwitchToSymbols() },
                contentAlignment = Alignment.Center
            ) {
                // Unlike the pinyin key, this key switches keyboards without clearing the canvas
                // or the candidates.
                Text(
                    text = "#+=",
                    color = colors.actionKeyTextColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // 空格键
            Box(
                modifier = Modifier
                    .weight(3f)
                    .fillMaxHeight()
                    .padding(vertical = 2.dp)
                    .background(colors.spaceKeyBackground, RoundedCornerShape(5.dp))
                    .clickable { onSymbolInput(" ") },
                contentAlignment = Alignment.Center
            ) {
                // Space is sent through the same symbol callback as punctuation, as a single " "
                // string.
                Text(
                    text = "空格",
                    color = textColor.copy(alpha = 0.6f),
                    fontSize = 13.sp
                )
            }

            // ⌫ 退格键
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(vertical = 2.dp)
                    .background(colors.actionKeyBackground, RoundedCornerShape(5.dp))
                    .clickable { onBackspace() },
                contentAlignment = Alignment.Center
            ) {
                // The delete icon is a drawable resource tinted with the theme's action icon
                // color, so it follows dark mode like the vector icons.
                Image(
                    painter = painterResource(id = com.talvirix.keyboard.R.drawable.delete),
                    contentDescription = "删除",
                    modifier = Modifier.size(22.dp),
                    colorFilter = ColorFilter.tint(colors.actionKeyIconColor)
                )
            }

            // Enter 键
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(vertical = 2.dp)
                    .background(colors.actionKeyBackground, RoundedCornerShape(5.dp))
                    .clickable { onEnter() },
                contentAlignment = Alignment.Center
            ) {
                // The auto-mirrored return icon flips in right-to-left layouts.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardReturn,
                    contentDescription = "Enter",
                    modifier = Modifier.size(22.dp),
                    tint = colors.actionKeyIconColor
                )
            }
        }
    }
}

// 辅助函数：清空画板

private fun clearCanvas(
    onCandidatesReady: (List<String>) -> Unit,
    recognitionJob: MutableState<Job?>,
    setStrokesAndCurrent: (Pair<List<List<Offset>>, List<Offset>>) -> Unit
) {
    // Cancelling first means a recognition already waiting out its delay cannot deliver candidates
    // after the empty list below is sent.
    recognitionJob.value?.cancel()
    // The caller's lambda writes both state values, since this function cannot reach the
    // composable's delegated variables.
    setStrokesAndCurrent(emptyList<List<Offset>>() to emptyList())
    // An empty list tells the caller to drop any candidates currently shown.
    onCandidatesReady(emptyList())
}

/**
 * Debounces recognition: each call cancels the previous job and starts a new one that waits
 * RECOGNITION_DELAY_MS first. With strokes ending at 0 ms and 500 ms, the first job is cancelled
 * during its delay and only the second one runs, at 1300 ms, with both strokes.
 */
internal fun scheduleRecognition(
    scope: CoroutineScope,
    recognitionJob: MutableState<Job?>,
    recognizer: HandwritingRecognizer,
    onCandidatesReady: (List<String>) -> Unit,
    currentStrokes: List<List<Offset>>,
    w: Int,
    h: Int
) {
    recognitionJob.value?.cancel()
    // The new job is stored in the shared state so the next stroke, a clear or disposal can cancel
    // it.
    recognitionJob.value = scope.launch {
        // Cancelling the job during this delay stops it before any recognition work starts.
        delay(RECOGNITION_DELAY_MS)
        // A zero width or height means the canvas size has not been reported yet; in that case, or
        // with no strokes, nothing is recognized and no callback fires.
        if (w > 0 && h > 0 && currentStrokes.isNotEmpty()) {
            // 识别前确认模型已就绪
            if (!recognizer.isReady) return@launch
            // Receives the stroke snapshot and the canvas pixel size captured when the stroke
            // ended, not values read after the delay.
            val candidates = recognizer.recognizeStrokes(currentStrokes, w, h)
            onCandidatesReady(candidates)
        }
    }
}
