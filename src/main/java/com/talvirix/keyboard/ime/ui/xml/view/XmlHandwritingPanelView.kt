/*
 * Runs a handwriting input panel: a drawing canvas with a placeholder and a clear button, a column
 * of punctuation keys, and a bottom row of control keys. Each render call takes a render state and
 * palette, refreshes the recognizer and model status, applies any new clear trigger, then builds
 * an XmlHandwritingRenderSpec and rebinds sizes and child views from it. The inner drawing view
 * collects touch strokes. After each finished stroke the panel waits for a pause, runs recognition
 * off the main thread and passes the candidates to the callbacks. For ML Kit recognizers, model
 * readiness is checked and downloaded in a coroutine that updates modelStatus and calls
 * requestRender, and dispose cancels both jobs.
 */
package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.compose.ui.geometry.Offset
import androidx.core.content.res.ResourcesCompat

import com.talvirix.keyboard.KeyboardSettingsManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.engine.HandwritingRecognizer
import com.talvirix.keyboard.ime.engine.MLKitHandwritingRecognizer
import com.talvirix.keyboard.ime.model.ChineseInputMode
import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlHandwritingControlAction
import com.talvirix.keyboard.ime.ui.xml.model.XmlHandwritingControlSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlHandwritingModelStatus
import com.talvirix.keyboard.ime.ui.xml.model.XmlHandwritingRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeViewportLayoutSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Key presses, candidate lists, backspace, mode switches and the settings request go out through
 * callbacks; requestRender is called after every ink change and model status change.
 */
class XmlHandwritingPanelView(
    context: Context,
    private val callbacks: ImeKeyboardCallbacks,
    private val requestRender: () -> Unit,
) : LinearLayout(context) {
    /**
     * Main.immediate keeps modelStatus, the candidate callbacks and the view updates on the main
     * thread; the SupervisorJob means a failing child does not cancel the scope or the other job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val writingArea = FrameLayout(context)
    /**
     * The drawing view reports every ink change and every finished stroke back to this panel.
     */
    private val drawingView =
        HandwritingDrawingView(
            context = context,
            onInkChanged = ::onInkChanged,
            onStrokeFinished = ::onStrokeFinished,
        )
    private val placeholderColumn = LinearLayout(context)
    private val placeholderText = TextView(context)
    private val settingsActionText = TextView(context)
    private val clearButton = TextView(context)
    private val punctuationColumn = LinearLayout(context)
    private val bottomRow = LinearLayout(context)

    /**
     * Recognizer from the latest render state; onStrokeFinished reads it, and while it is null
     * finished strokes are not recognized.
     */
    private var activeRecognizer: HandwritingRecognizer? = null
    private var recognitionJob: Job? = null
    private var modelCheckJob: Job? = null
    /**
     * Comparing against this stored value makes each trigger value clear the canvas at most once,
     * however often render is called with it.
     */
    private var lastClearTrigger = 0
    /**
     * Null until the first render, so the first render always counts as a setting change and
     * computes a status.
     */
    private var lastModelEnabled: Boolean? = null
    /**
     * The last state and palette let updateViewport redraw without the host supplying them again.
     */
    private var lastState: ImeKeyboardRenderState? = null
    private var lastPalette: XmlKeyboardPalette? = null
    /**
     * Starts as CHECKING; only updateRecognizerState and the model check coroutine change it.
     */
    private var modelStatus = XmlHandwritingModelStatus.CHECKING
    private var viewportSpec: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default

    /**
     * Sizes here come from the default viewport; applyPanelLayout overwrites the heights on every
     * render.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(Color.TRANSPARENT)
        val layout = XmlHandwritingRenderSpec.layoutFor(viewportSpec)
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, layout.panelHeightDp))
        buildTopArea()
        addView(
            bottomRow,
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, layout.controlRowHeightDp),
            ).also {
                it.leftMargin = dpToPx(context, 4f)
                it.rightMargin = dpToPx(context, 4f)
            },
        )
    }

    /**
     * Equal specs return early. A render happens only when an earlier render has stored both a
     * state and a palette; before that the new viewport is only saved.
     */
    fun updateViewport(viewportSpec: XmlImeViewportLayoutSpec) {
        if (this.viewportSpec == viewportSpec) return
        this.viewportSpec = viewportSpec
        lastState?.let { state -> lastPalette?.let { palette -> render(state, palette) } }
    }

    /**
     * The order matters: the recognizer status is updated first because the spec reads
     * modelStatus, and the clear trigger runs before the spec is built so that hasInk already
     * reflects the wiped canvas.
     */
    fun render(
        state: ImeKeyboardRenderState,
        palette: XmlKeyboardPalette,
    ) {
        lastState = state
        lastPalette = palette
        setBackgroundColor(palette.keyboardBackground)

        updateRecognizerState(state.handwritingRecognizer)
        // A new positive clear trigger wipes the canvas without emitting candidates.
        if (state.handwritingClearTrigger != lastClearTrigger) {
            lastClearTrigger = state.handwritingClearTrigger
            // Values of zero or below are stored but do not clear; for example, a change from 3 to
            // 0 only records 0.
            if (lastClearTrigger > 0) {
                clearCanvas(emitEmpty = false)
            }
        }
        // The status passed in is READY whenever the recognizer already reports ready, even if
        // modelStatus still says otherwise.
        val spec =
            XmlHandwritingRenderSpec.from(
                modelStatus = modelStatusForRender(state.handwritingRecognizer),
                hasInk = drawingView.hasInk,
                viewport = viewportSpec,
            )
        applyPanelLayout(spec)
        bindWritingArea(spec, palette)
        bindPunctuation(spec, palette)
        bindBottomControls(spec, palette)
    }

    /**
     * Cancels pending recognition and the model check, so none of their candidates or status
     * updates arrive afterwards.
     */
    fun dispose() {
        recognitionJob?.cancel()
        modelCheckJob?.cancel()
    }

    /**
     * Builds the fixed view tree once: a horizontal top row holds the writing area (remaining
     * width) and the punctuation column (48dp). The writing area holds one layer that stacks the
     * canvas, the centered placeholder and the clear button at the top end. bindWritingArea relies
     * on that layer being the writing area's first child.
     */
    private fun buildTopArea() {
        val top = LinearLayout(context).apply { orientation = HORIZONTAL; clipChildren = false; clipToPadding = false }
        writingArea.apply {
            setPadding(dpToPx(context, 4f), dpToPx(context, 4f), dpToPx(context, 2f), dpToPx(context, 2f))
            clipChildren = false
            clipToPadding = false
            val drawingLayer = FrameLayout(context).apply { clipChildren = false; clipToPadding = false }
            drawingLayer.addView(
                drawingView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
            drawingLayer.addView(
                placeholderColumn,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                ),
            )
            drawingLayer.addView(
                clearButton,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    dpToPx(drawingLayer.context, 24f),
                    Gravity.TOP or Gravity.END,
                ).also {
                    it.topMargin = dpToPx(drawingLayer.context, 8f)
                    it.rightMargin = dpToPx(drawingLayer.context, 8f)
                },
            )
            addView(
                drawingLayer,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
        }
        placeholderColumn.apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            setPadding(dpToPx(context, 16f), dpToPx(context, 16f), dpToPx(context, 16f), dpToPx(context, 16f))
            addView(placeholderText)
            addView(
                settingsActionText,
                LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.topMargin = dpToPx(context, 6f)
                },
            )
        }
        // Width 0 with weight 1 gives the writing area all the width the punctuation column leaves
        // over.
        top.addView(writingArea, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        top.addView(
            punctuationColumn,
            LayoutParams(dpToPx(context, 48f), ViewGroup.LayoutParams.MATCH_PARENT).also {
                it.topMargin = dpToPx(context, 4f)
                it.rightMargin = dpToPx(context, 4f)
                it.bottomMargin = dpToPx(context, 2f)
            },
        )
        // Height 0 with weight 1 lets the top area fill the panel height left after the bottom
        // row.
        addView(top, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        clearButton.setOnClickListener {
            // Emitting an empty list clears any candidates shown for the erased ink.
            clearCanvas(emitEmpty = true)
        }
        settingsActionText.setOnClickListener {
            callbacks.onOpenKeyboardSettings()
        }
    }

    /**
     * Reuses the existing layout params and changes only their sizes. The punctuation column and
     * clear button are updated only when they already carry params of the expected type, which
     * buildTopArea provides. Assigning layoutParams requests a new layout.
     */
    private fun applyPanelLayout(spec: XmlHandwritingRenderSpec) {
        layoutParams =
            (layoutParams ?: LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, spec.panelHeightDp))).apply {
                height = dpToPx(context, spec.panelHeightDp)
            }
        bottomRow.layoutParams =
            (bottomRow.layoutParams as? LayoutParams ?: LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, spec.controlRowHeightDp),
            )).apply {
                height = dpToPx(context, spec.controlRowHeightDp)
                leftMargin = dpToPx(context, 4f)
                rightMargin = dpToPx(context, 4f)
            }
        punctuationColumn.layoutParams =
            (punctuationColumn.layoutParams as? LayoutParams)?.apply {
                width = dpToPx(context, spec.punctuationWidthDp)
            }
        clearButton.layoutParams =
            (clearButton.layoutParams as? FrameLayout.LayoutParams)?.apply {
                height = dpToPx(context, spec.clearButtonHeightDp)
            }
    }

    private fun bindWritingArea(
        spec: XmlHandwritingRenderSpec,
        palette: XmlKeyboardPalette,
    ) {
        val font = ResourcesCompat.getFont(context, R.font.alibaba_health) ?: Typeface.DEFAULT
        // Child 0 is the drawing layer added in buildTopArea, so the rounded key background sits
        // behind the canvas, the placeholder and the clear button.
        writingArea.getChildAt(0).background = palette.keyBackground.roundedDrawable(dpToPx(context, 12f).toFloat())
        // Ink is white on the dark palette and black on any other.
        drawingView.bind(if (isDarkPalette(palette)) Color.WHITE else Color.BLACK)
        // Any ink, including a stroke still being drawn, hides the placeholder and its settings
        // action.
        placeholderColumn.visibility = if (drawingView.hasInk) View.GONE else View.VISIBLE
        placeholderText.apply {
            text = spec.placeholderText
            // withAlpha keeps the RGB part, so for example 0xFF333333 at 0.55 becomes 0x8C333333
            // (0.55 × 255 = 140.25, truncated to 140).
            setTextColor(palette.keyTextColor.withAlpha(0.55f))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.placeholderTextSizeSp)
            gravity = Gravity.CENTER
            typeface = font
            includeFontPadding = false
        }
        settingsActionText.apply {
            visibility = if (spec.showSettingsAction) View.VISIBLE else View.GONE
            text = spec.settingsActionText.orEmpty()
            // A fixed color that does not follow the palette.
            setTextColor(0xFF4A90E2.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.settingsActionTextSizeSp)
            gravity = Gravity.CENTER
            typeface = Typeface.create(font, Typeface.BOLD)
            includeFontPadding = false
        }
        clearButton.apply {
            visibility = if (spec.showClearButton) View.VISIBLE else View.GONE
            text = "清空"
            setTextColor(palette.keyTextColor.withAlpha(0.62f))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.clearButtonTextSizeSp)
            gravity = Gravity.CENTER
            typeface = font
            includeFontPadding = false
            background = palette.keyboardBackground.withAlpha(0.7f)
                .roundedDrawable(dpToPx(context, 4f).toFloat())
            setPadding(dpToPx(context, 8f), 0, dpToPx(context, 8f), 0)
        }
    }

    /**
     * Rebuilt on every render from spec.punctuation. Each symbol becomes an equal-height key
     * (weight 1), and a tap sends Key.Character with the symbol in both fields.
     */
    private fun bindPunctuation(
        spec: XmlHandwritingRenderSpec,
        palette: XmlKeyboardPalette,
    ) {
        val font = ResourcesCompat.getFont(context, R.font.alibaba_health) ?: Typeface.DEFAULT
        punctuationColumn.orientation = VERTICAL
        // Clearing first keeps repeated renders from stacking duplicate keys.
        punctuationColumn.removeAllViews()
        spec.punctuation.forEach { symbol ->
            punctuationColumn.addView(
                TextView(context).apply {
                    text = symbol
                    setTextColor(palette.keyTextColor)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.punctuationTextSizeSp)
                    typeface = font
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    background = palette.keyBackground.roundedDrawable(dpToPx(context, 6f).toFloat())
                    setOnClickListener {
                        callbacks.onKeyPress(Key.Character(symbol, symbol))
                    }
                },
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).also { it.bottomMargin = dpToPx(context, 2f) },
            )
        }
    }

    /**
     * Rebuilt on every render. Each control's width follows its weight; for example, weights 1, 1,
     * 3, 1, 1 give the middle control 3/7 of the row width before margins.
     */
    private fun bindBottomControls(
        spec: XmlHandwritingRenderSpec,
        palette: XmlKeyboardPalette,
    ) {
        bottomRow.orientation = HORIZONTAL
        bottomRow.gravity = Gravity.CENTER_VERTICAL
        bottomRow.removeAllViews()
        spec.controls.forEach { control ->
            bottomRow.addView(
                createControlView(control, palette, spec),
                LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, control.weight).also {
                    it.topMargin = dpToPx(context, 2f)
                    it.bottomMargin = dpToPx(context, 2f)
                    it.leftMargin = dpToPx(context, 1.5f)
                    it.rightMargin = dpToPx(context, 1.5f)
                },
            )
        }
    }

    /**
     * SPACE uses the space key background and every other action uses the action key background.
     * Taps go to handleControl with the control's action.
     */
    private fun createControlView(
        control: XmlHandwritingControlSpec,
        palette: XmlKeyboardPalette,
        spec: XmlHandwritingRenderSpec,
    ): View =
        FrameLayout(context).apply {
            foreground = null
            background =
                (if (control.action == XmlHandwritingControlAction.SPACE) palette.spaceKeyBackground else palette.actionKeyBackground)
                    .roundedDrawable(dpToPx(context, 5f).toFloat())
            setOnClickListener { handleControl(control.action) }
            addView(controlContent(control, palette, spec), controlContentLayoutParams(control))
        }

    /**
     * BACKSPACE and ENTER show an icon tinted with actionKeyIconColor, using R.drawable.delete
     * when iconResId is null. Every other action shows a single-line label, ellipsized at the end.
     * The symbols switch has its own text size, and the space label is drawn in faded key text.
     */
    private fun controlContent(
        control: XmlHandwritingControlSpec,
        palette: XmlKeyboardPalette,
        spec: XmlHandwritingRenderSpec,
    ): View =
        when (control.action) {
            XmlHandwritingControlAction.BACKSPACE,
            XmlHandwritingControlAction.ENTER,
            -> ImageView(context).apply {
                setImageResource(control.iconResId ?: R.drawable.delete)
                imageTintList = ColorStateList.valueOf(palette.actionKeyIconColor)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            }
            else -> TextView(context).apply {
                text = control.label.orEmpty()
                setTextColor(
                    if (control.action == XmlHandwritingControlAction.SPACE) {
                        palette.keyTextColor.withAlpha(0.62f)
                    } else {
                        palette.actionKeyTextColor
                    },
                )
                setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    if (control.action == XmlHandwritingControlAction.SWITCH_TO_SYMBOLS) {
                        spec.symbolControlTextSizeSp
                    } else {
                        spec.controlTextSizeSp
                    },
                )
                typeface = ResourcesCompat.getFont(context, R.font.alibaba_health) ?: Typeface.DEFAULT
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
            }
        }

    /**
     * With iconSizeDp set, the content is a centered square of that size, for example 20 gives
     * 20dp by 20dp; without it, the content wraps and is centered.
     */
    private fun controlContentLayoutParams(control: XmlHandwritingControlSpec): FrameLayout.LayoutParams =
        control.iconSizeDp?.let { iconSizeDp ->
            FrameLayout.LayoutParams(
                dpToPx(context, iconSizeDp.toFloat()),
                dpToPx(context, iconSizeDp.toFloat()),
                Gravity.CENTER,
            )
        } ?: FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
        )

    /**
     * SWITCH_TO_PINYIN first clears the canvas and sends empty candidates, so no ink or candidates
     * remain when the mode changes.
     */
    private fun handleControl(action: XmlHandwritingControlAction) {
        when (action) {
            XmlHandwritingControlAction.BACKSPACE -> callbacks.onHandwritingBackspace()
            XmlHandwritingControlAction.ENTER -> callbacks.onKeyPress(Key.Action.Enter)
            XmlHandwritingControlAction.SWITCH_TO_PINYIN -> {
                clearCanvas(emitEmpty = true)
                callbacks.onChineseInputModeSelected(ChineseInputMode.PINYIN)
            }
            XmlHandwritingControlAction.SWITCH_TO_SYMBOLS -> callbacks.onKeyPress(Key.Action.SwitchToSymbols)
            XmlHandwritingControlAction.SPACE ->
                callbacks.onKeyPress(
                    Key.Character(
                        " ",
                        " ",
                    ),
                )
        }
    }

    /**
     * Each ink change asks for a new render, and that render refreshes the placeholder and clear
     * button visibility from hasInk.
     */
    private fun onInkChanged() {
        requestRender()
    }

    /**
     * Receives a copy of every stroke so far, so each recognition covers the whole drawing.
     * Without an active recognizer the strokes are dropped. Cancelling the previous job means only
     * the last stroke in a quick series leads to recognition.
     */
    private fun onStrokeFinished(
        strokes: List<List<Offset>>,
        width: Int,
        height: Int,
    ) {
        val recognizer = activeRecognizer ?: return
        recognitionJob?.cancel()
        recognitionJob =
            scope.launch {
                // Recognize only after the writer pauses; a new stroke cancels this job.
                delay(XmlHandwritingRenderSpec.RecognitionDelayMs)
                // These checks run after the delay, so a recognizer that became ready during the
                // wait is used. A view without size, an empty stroke list or a recognizer that is
                // not ready produces no candidate callback.
                if (width <= 0 || height <= 0 || strokes.isEmpty() || !recognizer.isReady) return@launch
                val candidates =
                    withContext(Dispatchers.Default) {
                        recognizer.recognizeStrokes(strokes, width, height)
                    }
                callbacks.onHandwritingCandidatesReady(candidates)
            }
    }

    /**
     * Cancels pending recognition before erasing, so a delayed job cannot deliver candidates for
     * ink that is gone. The render trigger path passes false and the clear button passes true.
     */
    private fun clearCanvas(emitEmpty: Boolean) {
        recognitionJob?.cancel()
        drawingView.clear()
        if (emitEmpty) {
            callbacks.onHandwritingCandidatesReady(emptyList())
        }
        requestRender()
    }

    /**
     * Takes the recognizer and the model setting from each render. A change in either one
     * recomputes the status, checked in this order: null → FAILED, ready → READY, setting off →
     * NOT_ENABLED, ML Kit → CHECKING plus a model check, anything else → FAILED. For example, an
     * ML Kit recognizer that is not ready, with the setting on, launches a check; the next
     * unchanged render returns early while that job is active.
     */
    private fun updateRecognizerState(recognizer: HandwritingRecognizer?) {
        // The setting is read on every render, so a change made in settings takes effect on the
        // next render.
        val modelEnabled = KeyboardSettingsManager.getInstance(context).handwritingModelEnabled
        val recognizerChanged = recognizer != activeRecognizer
        val modelGateChanged = lastModelEnabled != modelEnabled
        activeRecognizer = recognizer
        lastModelEnabled = modelEnabled
        // While the status is still CHECKING and no model check job is running, a render gets past
        // this gate and starts the check again.
        if (!recognizerChanged && !modelGateChanged &&
            (modelStatus != XmlHandwritingModelStatus.CHECKING || modelCheckJob?.isActive == true)
        ) {
            return
        }

        // Cancelling first keeps a check for an earlier recognizer from overwriting the new
        // status.
        modelCheckJob?.cancel()
        modelStatus =
            when {
                recognizer == null -> XmlHandwritingModelStatus.FAILED
                recognizer.isReady -> XmlHandwritingModelStatus.READY
                !modelEnabled -> XmlHandwritingModelStatus.NOT_ENABLED
                recognizer is MLKitHandwritingRecognizer -> XmlHandwritingModelStatus.CHECKING
                else -> XmlHandwritingModelStatus.FAILED
            }

        if (modelStatus == XmlHandwritingModelStatus.CHECKING && recognizer is MLKitHandwritingRecognizer) {
            startModelCheck(recognizer)
        }
    }

    /**
     * DOWNLOADING is shown only when the model is not yet on the device, but downloadModel runs
     * either way and its result decides READY or FAILED. Both IO calls resume on the main thread,
     * so modelStatus is written there.
     */
    private fun startModelCheck(recognizer: MLKitHandwritingRecognizer) {
        modelCheckJob =
            scope.launch {
                val downloaded = withContext(Dispatchers.IO) { recognizer.isModelDownloaded() }
                if (!downloaded) {
                    modelStatus = XmlHandwritingModelStatus.DOWNLOADING
                    requestRender()
                }
                val ready = withContext(Dispatchers.IO) { recognizer.downloadModel() }
                modelStatus = if (ready) XmlHandwritingModelStatus.READY else XmlHandwritingModelStatus.FAILED
                requestRender()
            }
    }

    /**
     * For example, a FAILED modelStatus left over from earlier still renders as READY once the
     * recognizer reports ready.
     */
    private fun modelStatusForRender(recognizer: HandwritingRecognizer?): XmlHandwritingModelStatus =
        if (recognizer?.isReady == true) XmlHandwritingModelStatus.READY else modelStatus

    /**
     * The receiver is the ARGB fill color.
     */
    private fun Int.roundedDrawable(radiusPx: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(this@roundedDrawable)
            cornerRadius = radiusPx
        }

    // Replaces the alpha channel of the color with the given fraction.
    private fun Int.withAlpha(alpha: Float): Int {
        // Out-of-range fractions are clamped; for example, 0xFF112233 with 0.7 gives 178 (0xB2)
        // and 0xB2112233, and 1.5 is treated as 1, giving 0xFF.
        val normalized = alpha.coerceIn(0f, 1f)
        return (normalized * 255f).toInt() shl 24 or (this and 0x00FFFFFF)
    }

    /**
     * Only the background color is compared, so any palette whose background equals the dark
     * palette's counts as dark.
     */
    private fun isDarkPalette(palette: XmlKeyboardPalette): Boolean {
        return palette.keyboardBackground == XmlKeyboardPalette.dark.keyboardBackground
    }

    /**
     * The result is truncated; for example, 1.5dp at density 2.625 is 3.9375 and becomes 3 pixels.
     */
    private fun dpToPx(context: Context, dp: Number): Int =
        (dp.toFloat() * context.resources.displayMetrics.density).toInt()

    /**
     * Keeps finished strokes and the stroke in progress as points in view coordinates and draws
     * each one as a polyline. It reports changes through the two callbacks and has no knowledge of
     * recognition.
     */
    private class HandwritingDrawingView(
        context: Context,
        private val onInkChanged: () -> Unit,
        private val onStrokeFinished: (List<List<Offset>>, Int, Int) -> Unit,
    ) : View(context) {
        private val paint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                // The width is in pixels and is not scaled by screen density.
                strokeWidth = 8f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
        private val path = Path()
        // Finished strokes are stored as copies, so later changes to the point list in progress
        // cannot alter them.
        private val strokes = mutableListOf<List<Offset>>()
        private var currentStroke = mutableListOf<Offset>()

        // Also true while a stroke is still being drawn.
        val hasInk: Boolean
            get() = strokes.isNotEmpty() || currentStroke.isNotEmpty()

        // Invalidating redraws the existing ink in the new color.
        fun bind(strokeColor: Int) {
            paint.color = strokeColor
            invalidate()
        }

        // The callback lets the panel re-render and show the placeholder again.
        fun clear() {
            strokes.clear()
            currentStroke.clear()
            invalidate()
            onInkChanged()
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Asks the parents not to intercept the gesture, so moves stay here as ink instead of
            // being taken by an ancestor.
            parent?.requestDisallowInterceptTouchEvent(true)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    currentStroke = mutableListOf(Offset(event.x, event.y))
                    invalidate()
                    onInkChanged()
                }
                // Adds only the event's current position; batched historical points are not read.
                MotionEvent.ACTION_MOVE -> {
                    currentStroke.add(Offset(event.x, event.y))
                    invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    // A stroke with fewer than two points, such as a plain tap, is thrown away and
                    // starts no recognition. Accepted strokes are passed on as a deep copy
                    // together with the current view size.
                    if (currentStroke.size >= 2) {
                        strokes.add(currentStroke.toList())
                        onStrokeFinished(strokes.map { it.toList() }, width, height)
                    }
                    currentStroke = mutableListOf()
                    invalidate()
                    onInkChanged()
                }
                // A cancelled gesture drops the stroke in progress without storing it.
                MotionEvent.ACTION_CANCEL -> {
                    currentStroke = mutableListOf()
                    invalidate()
                    onInkChanged()
                }
            }
            // Returning true for every event keeps this view receiving the rest of the gesture
            // after ACTION_DOWN.
            return true
        }

        // The stroke in progress is appended to the finished ones. Strokes with fewer than two
        // points draw nothing, so a touch shows no mark until the first move. The single Path is
        // reset for each stroke.
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            (strokes + listOf(currentStroke)).forEach { stroke ->
                if (stroke.size < 2) return@forEach
                path.reset()
                path.moveTo(stroke.first().x, stroke.first().y)
                stroke.drop(1).forEach { point -> path.lineTo(point.x, point.y) }
                canvas.drawPath(path, paint)
            }
        }
    }
}
