/*
 * Shows and lays out the voice-recording overlay inside the keyboard. Each render call reads the
 * keyboard render state and hides the root when there is no recording popup or no language.
 * Otherwise it builds an XmlRecordingRenderSpec, which sets every child's size and spacing, the
 * colours, text and fonts, the Lottie waveform asset and the mic icon. The last state and palette
 * are cached, so a viewport change can re-render without a new state arriving. The Lottie view, a
 * dome-shaped background view and the mic icon are built in code and attached once to the inflated
 * containers.
 */
package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeViewportLayoutSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette
import com.talvirix.keyboard.ime.ui.xml.model.XmlRecordingRenderSpec

/**
 * Wraps an already-inflated root that must contain recordingTitle, recordingHint, a LinearLayout
 * recordingWaveform and a FrameLayout recordingMicZone.
 */
class XmlRecordingOverlayView(private val root: View) {
    private val recordingTitle: TextView = root.findViewById(R.id.recordingTitle)
    private val recordingHint: TextView = root.findViewById(R.id.recordingHint)
    private val waveform: LinearLayout = root.findViewById(R.id.recordingWaveform)
    private val micZone: FrameLayout = root.findViewById(R.id.recordingMicZone)
    private val micZoneView = RecordingMicZoneView(root.context)
    private val micIcon = ImageView(root.context)
    /**
     * Loops without end; renderWaveform only starts it, or pauses and rewinds it.
     */
    private val lottieWaveform = LottieAnimationView(root.context).apply {
        repeatCount = LottieDrawable.INFINITE
    }
    private var viewportSpec: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default
    /**
     * Inputs of the most recent render, replayed by updateViewport.
     */
    private var lastState: ImeKeyboardRenderState? = null
    private var lastPalette: XmlKeyboardPalette? = null

    /**
     * Adds micZoneView before micIcon, so the icon is drawn on top of the dome.
     */
    init {
        waveform.addView(lottieWaveform, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        micZone.addView(micZoneView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        micZone.addView(micIcon, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
    }

    fun updateViewport(viewportSpec: XmlImeViewportLayoutSpec) {
        // A spec equal to the current one skips the re-render.
        if (this.viewportSpec == viewportSpec) return
        this.viewportSpec = viewportSpec
        // Before the first render there is nothing to redraw; the stored spec is picked up by the
        // next render.
        val state = lastState ?: return
        val palette = lastPalette ?: return
        render(state, palette)
    }

    fun render(state: ImeKeyboardRenderState, palette: XmlKeyboardPalette) {
        // Cached before the visibility check, so a hidden state is also what updateViewport
        // replays.
        lastState = state
        lastPalette = palette
        val language = state.recordingLanguage
        // A popup flag without a language, or a language without the flag, both hide the overlay.
        if (!state.showRecordingPopup || language == null) {
            root.visibility = View.GONE
            return
        }

        root.visibility = View.VISIBLE
        val spec = XmlRecordingRenderSpec.from(
            state.audioAmplitude,
            language,
            state.isSwipeUpToCancel,
            viewportSpec
        )
        // Only the exact code "uy" selects the Uyghur font; every other language gets the other
        // panel font.
        val isUyghur = language == "uy"
        val typeface = panelTypeface(isUyghur)
        applyLayoutSpec(spec)
        root.setBackgroundColor(
            if (spec.isCanceled) palette.recordingPopupCancelBg else palette.recordingPopupBackground
        )

        recordingTitle.setTextColor(palette.recordingPopupTitleColor)
        recordingHint.setTextColor(palette.recordingPopupHintColor)
        recordingTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.titleTextSizeSp)
        recordingHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.hintTextSizeSp)
        // The title gets a new Typeface derived from the panel font with NORMAL style, while the
        // hint uses the panel font as is.
        recordingTitle.typeface = Typeface.create(typeface, Typeface.NORMAL)
        recordingHint.typeface = typeface
        recordingTitle.text = spec.mainText
        recordingHint.text = spec.actionHint
        renderWaveform(spec)
        // The dome takes the keyboard background colour, not the popup colour.
        micZoneView.bind(backgroundColor = palette.keyboardBackground)
        renderMicIcon(spec, palette)
    }

    private fun applyLayoutSpec(spec: XmlRecordingRenderSpec) {
        // Keeps existing params if the root has any, and only creates bottom-gravity FrameLayout
        // params when it has none. The height is overwritten in both cases, and gravity is set
        // only on FrameLayout params.
        root.layoutParams = (root.layoutParams ?: FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            root.context.dpToPx(spec.overlayHeightDp),
            Gravity.BOTTOM
        )).apply {
            height = root.context.dpToPx(spec.overlayHeightDp)
            if (this is FrameLayout.LayoutParams) {
                gravity = Gravity.BOTTOM
            }
        }

        // These casts require the title and hint to sit in a LinearLayout; other params types
        // throw ClassCastException.
        recordingTitle.layoutParams = (recordingTitle.layoutParams as LinearLayout.LayoutParams).apply {
            topMargin = root.context.dpToPx(spec.titleTopSpacingDp)
        }
        recordingHint.layoutParams = (recordingHint.layoutParams as LinearLayout.LayoutParams).apply {
            topMargin = root.context.dpToPx(spec.hintTopSpacingDp)
        }

        // The waveform and mic zone get fresh params on every render instead of having their
        // existing ones changed.
        waveform.layoutParams = LinearLayout.LayoutParams(
            root.context.dpToPx(spec.waveformWidthDp),
            root.context.dpToPx(spec.waveformHeightDp)
        ).apply {
            topMargin = root.context.dpToPx(spec.waveformTopSpacingDp)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        micZone.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            root.context.dpToPx(spec.micAreaHeightDp)
        ).apply {
            topMargin = root.context.dpToPx(spec.micTopSpacingDp)
        }
    }

    private fun renderWaveform(spec: XmlRecordingRenderSpec) {
        // The asset name is kept in the view tag, so setAnimation, which loads a new composition,
        // runs only when the asset changes.
        if (lottieWaveform.tag != spec.lottieAssetName) {
            lottieWaveform.setAnimation(spec.lottieAssetName)
            lottieWaveform.tag = spec.lottieAssetName
        }

        if (spec.lottieShouldPlay) {
            // The isAnimating guard keeps repeated renders, such as amplitude updates, from
            // calling playAnimation again while the loop runs.
            if (!lottieWaveform.isAnimating) {
                lottieWaveform.playAnimation()
            }
        } else {
            // Rewound to progress 0, so the first frame stays visible while the animation is not
            // playing.
            lottieWaveform.pauseAnimation()
            lottieWaveform.progress = 0f
        }
    }

    private fun panelTypeface(isUyghur: Boolean): Typeface {
        val fontRes = if (isUyghur) R.font.ukijekran else R.font.alibaba_health
        // Falls back to Typeface.DEFAULT when the font resource cannot be loaded.
        return ResourcesCompat.getFont(root.context, fontRes) ?: Typeface.DEFAULT
    }

    private fun renderMicIcon(spec: XmlRecordingRenderSpec, palette: XmlKeyboardPalette) {
        // Square size in pixels; for example, 48 dp at density 2.0 gives 96 × 96 px.
        val size = root.context.dpToPx(spec.micIconSizeDp)
        micIcon.setImageResource(spec.micIconResId)
        micIcon.imageTintList = ColorStateList.valueOf(palette.accentColor)
        micIcon.scaleType = ImageView.ScaleType.CENTER_INSIDE
        val params = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
        micIcon.layoutParams = params
    }

    private class RecordingMicZoneView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        private var backgroundColor: Int = Color.TRANSPARENT

        /**
         * Invalidates the view so the new colour is drawn on the next frame.
         */
        fun bind(backgroundColor: Int) {
            this.backgroundColor = backgroundColor
            invalidate()
        }

        // Fills the upper half of an ellipse twice the view's height, giving a dome across the width.
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val w = width.toFloat()
            val h = height.toFloat()
            path.reset()
            // Starts at the bottom-left corner. The 180° arc runs from the left edge over the top
            // to the right edge, and close returns along the bottom. For example, w=400 and h=100
            // give a 400×200 oval whose top half fills the view.
            path.moveTo(0f, h)
            path.arcTo(RectF(0f, 0f, w, h * 2f), 180f, 180f, false)
            path.close()

            paint.style = Paint.Style.FILL
            paint.color = backgroundColor
            canvas.drawPath(path, paint)
        }
    }
}
