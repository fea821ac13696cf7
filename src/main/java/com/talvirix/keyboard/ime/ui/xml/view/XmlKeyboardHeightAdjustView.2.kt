/*
 * Shows an overlay panel where the user picks a keyboard height level on a vertical tiered slider,
 * then resets or confirms. render() takes the host's render state and does one of two things: it
 * hides the panel when the adjuster flag is off, or it restyles every child from the palette and
 * localized strings and rebinds the slider. Geometry comes from XmlKeyboardHeightAdjustRenderSpec.
 * onMeasure rebuilds the spec from the measured size and latestLevel and stores it in layoutSpec,
 * and onLayout then places children from that stored spec, so layout relies on measure running
 * first. Slider picks go out through callbacks; the shown level changes only when a later render
 * supplies a new keyboardHeightLevel.
 */
package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardHeightAdjustRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette

/**
 * Sizes and positions its four children by hand in onMeasure and onLayout, with no layout params
 * from the frame; the actions row must stay the fourth child because both passes fetch it with
 * getChildAt(3).
 */
internal class XmlKeyboardHeightAdjustView(
    context: Context,
    private val callbacks: ImeKeyboardCallbacks,
) : FrameLayout(context) {
    private val percentText = TextView(context)
    private val slider = TierSliderView(context)
    private val tierText = TextView(context)
    private val resetButton = TextView(context)
    private val doneButton = TextView(context)
    /**
     * Starts as the level-0 spec so createActionsRow has sizes during init; render and onMeasure
     * both replace it later.
     */
    private var layoutSpec = XmlKeyboardHeightAdjustRenderSpec.from(0)
    /**
     * Cached from the last render so onMeasure, which gets no state, can rebuild the spec for the
     * current level.
     */
    private var latestLevel = 0

    init {
        // Hidden until a render sees showKeyboardHeightAdjuster set.
        visibility = GONE
        // A clickable view consumes the touches it receives, so taps on empty panel area do not
        // fall through to views behind it.
        isClickable = true
        // Lets children draw past their own bounds and this view's padding without being clipped.
        clipChildren = false
        clipToPadding = false
        addView(percentText)
        addView(slider)
        addView(tierText)
        // Added last, so it is child index 3, which onMeasure and onLayout expect.
        addView(createActionsRow())
    }

    fun render(
        state: ImeKeyboardRenderState,
        palette: XmlKeyboardPalette,
    ) {
        if (!state.keyboardState.showKeyboardHeightAdjuster) {
            visibility = GONE
            return
        }
        visibility = VISIBLE
        // Strings below are read from the context that applyLanguage returns, not from the view's
        // own context.
        val renderContext = LanguageManager.getInstance(context).applyLanguage(context)
        latestLevel = state.keyboardState.keyboardHeightLevel
        // Uses the current size, or the display size before first layout; onMeasure recomputes it
        // from the real measure specs.
        val renderSpec = resolveLayoutSpec(latestLevel)
        layoutSpec = renderSpec
        val fontFamily = panelTypeface(LanguageManager.getInstance(context).isUyghur)

        background =
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // The color literal 0x85000000 does not fit in an Int, so Kotlin types it as Long
                // and toInt() is required; dark mode uses a more opaque black scrim than light
                // mode.
                setColor(if (state.keyboardState.isDarkMode) 0x85000000.toInt() else 0x5C000000)
                setStroke(dpToPx(context, 1.5f), palette.accentColor.withAlpha(0.82f))
            }

        percentText.apply {
            text =
                renderContext.getString(
                    R.string.keyboard_height_adjust_level,
                    renderSpec.scalePercent,
                )
            setTextColor(palette.keyBackground)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            typeface = Typeface.create(fontFamily, Typeface.BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            background =
                roundedDrawable(
                    color = 0x38000000,
                    radiusPx = dpToPx(context, 8f).toFloat(),
                )
        }

        tierText.apply {
            text = renderContext.getString(renderSpec.tierLabelResId)
            setTextColor(palette.keyBackground)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            typeface = Typeface.create(fontFamily, Typeface.BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
        }

        // Rebinding on every render keeps the slider's selected tier and colors in step with
        // state; picks are forwarded to the host unchanged.
        slider.bind(
            spec = renderSpec,
            palette = palette,
            isDarkMode = state.keyboardState.isDarkMode,
            onLevelChange = { level -> callbacks.onKeyboardHeightLevelChange(level) },
        )

        resetButton.apply {
            text = renderContext.getString(R.string.keyboard_height_adjust_reset)
            setTextColor(palette.keyTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = Typeface.create(fontFamily, Typeface.BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            background =
                roundedDrawable(
                    color = palette.keyBackground,
                    radiusPx = dpToPx(context, 19.0f).toFloat(),
                    strokeColor = palette.toolPanelDividerColor,
                )
            // Replaced on every render; each tap asks the host to reset rather than changing
            // anything locally.
            setOnClickListener {
                callbacks.onKeyboardHeightReset()
            }
        }

        doneButton.apply {
            text = renderContext.getString(R.string.keyboard_height_adjust_done)
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = Typeface.create(fontFamily, Typeface.BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            background =
                roundedDrawable(
                    color = palette.accentColor,
                    radiusPx = dpToPx(context, 19.0f).toFloat(),
                    strokeColor = palette.accentColor.withAlpha(0.48f),
                )
            setOnClickListener {
                callbacks.onKeyboardHeightAdjustDone()
            }
        }
    }

    /**
     * Button sizes here come from the initial layoutSpec; onMeasure overwrites the width, height
     * and margins of both buttons on every pass.
     */
    private fun createActionsRow(): LinearLayout =
        run {
            val renderSpec = layoutSpec
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                addView(
                    resetButton,
                    LinearLayout
                        .LayoutParams(
                            dpToPx(context, renderSpec.actionButtonWidthDp),
                            dpToPx(context, renderSpec.actionButtonHeightDp),
                        ),
                )
                addView(
                    doneButton,
                    LinearLayout
                        .LayoutParams(
                            dpToPx(context, renderSpec.actionButtonWidthDp),
                            dpToPx(context, renderSpec.actionButtonHeightDp),
                        ).apply {
                            leftMargin = dpToPx(context, renderSpec.actionGapDp)
                        },
                )
            }
        }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Always takes the full size offered by the parent, whatever the measure mode.
        setMeasuredDimension(parentWidth, parentHeight)

        // Replaces the spec render produced, now based on the real measured size converted to dp.
        val renderSpec =
            XmlKeyboardHeightAdjustRenderSpec.forViewport(
                level = latestLevel,
                viewportWidthDp = parentWidth.toDpInt(resources.displayMetrics.density),
                viewportHeightDp = parentHeight.toDpInt(resources.displayMetrics.density),
            )
        layoutSpec = renderSpec

        // The percent badge is capped at the parent width so it cannot be measured wider than the
        // panel.
        percentText.measure(
            MeasureSpec.makeMeasureSpec(
                dpToPx(context, renderSpec.percentWidthDp).coerceAtMost(parentWidth),
                MeasureSpec.EXACTLY,
            ),
            MeasureSpec.makeMeasureSpec(dpToPx(context, renderSpec.percentHeightDp), MeasureSpec.EXACTLY),
        )
        slider.measure(
            MeasureSpec.makeMeasureSpec(dpToPx(context, renderSpec.sliderWidthDp), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dpToPx(context, renderSpec.sliderHeightDp), MeasureSpec.EXACTLY),
        )
        tierText.measure(
            MeasureSpec.makeMeasureSpec(dpToPx(context, renderSpec.tierWidthDp), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dpToPx(context, renderSpec.tierHeightDp), MeasureSpec.EXACTLY),
        )
        // The cast holds only while the row built by createActionsRow stays at index 3.
        val actionsRow = getChildAt(3) as LinearLayout
        // Holds back 40dp of the width from the action row and never goes below 0.
        val availableActionsWidth = (parentWidth - dpToPx(context, 40f)).coerceAtLeast(0)
        // Each button gets its spec width, shrunk so two buttons plus the gap fit. At density 1
        // with parentWidth 300, gap 12 and spec width 140: available is 260, (260 - 12) / 2 = 124,
        // so buttons are 124px wide.
        val buttonWidth =
            dpToPx(context, renderSpec.actionButtonWidthDp)
                .coerceAtMost(
                    ((availableActionsWidth - dpToPx(context, renderSpec.actionGapDp)) / 2).coerceAtLeast(0),
                )
        val buttonHeight = dpToPx(context, renderSpec.actionButtonHeightDp)
        (resetButton.layoutParams as LinearLayout.LayoutParams).apply {
            width = buttonWidth
            height = buttonHeight
            leftMargin = 0
        }
        (doneButton.layoutParams as LinearLayout.LayoutParams).apply {
            width = buttonWidth
            height = buttonHeight
            leftMargin = dpToPx(context, renderSpec.actionGapDp)
        }
        // Two buttons plus the gap, capped at the available width; in the example above that is
        // 124 * 2 + 12 = 260.
        actionsRow.measure(
            MeasureSpec.makeMeasureSpec(
                (buttonWidth * 2 + dpToPx(context, renderSpec.actionGapDp)).coerceAtMost(availableActionsWidth),
                MeasureSpec.EXACTLY,
            ),
            MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY),
        )
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        val width = right - left
        val height = bottom - top
        // Reads the spec stored by the last onMeasure, so the positions match the sizes measured
        // there.
        val renderSpec = layoutSpec

        val percentLeft = dpToPx(context, renderSpec.percentHorizontalMarginDp)
        val percentTop = dpToPx(context, renderSpec.percentTopMarginDp)
        // The badge sits at the top-left margins, and its right edge is capped so the same margin
        // is kept on the right.
        percentText.layout(
            percentLeft,
            percentTop,
            (
                percentLeft +
                    dpToPx(context, renderSpec.percentWidthDp)
            ).coerceAtMost(width - dpToPx(context, renderSpec.percentHorizontalMarginDp)),
            percentTop + dpToPx(context, renderSpec.percentHeightDp),
        )

        val sliderWidth = dpToPx(context, renderSpec.sliderWidthDp)
        val sliderHeight = dpToPx(context, renderSpec.sliderHeightDp)
        // Centered both ways. With a 300x400 panel and a 60x200 slider, it lands at left 120 and
        // top 100.
        val sliderLeft = (width - sliderWidth) / 2
        val sliderTop = (height - sliderHeight) / 2
        slider.layout(
            sliderLeft,
            sliderTop,
            sliderLeft + sliderWidth,
            sliderTop + sliderHeight,
        )

        val tierWidth = dpToPx(context, renderSpec.tierWidthDp)
        val tierHeight = dpToPx(context, renderSpec.tierHeightDp)
        // Right-aligned by tierRightMarginDp and centered vertically; (height ± tierHeight) / 2
        // gives its top and bottom.
        tierText.layout(
            width - dpToPx(context, renderSpec.tierRightMarginDp) - tierWidth,
            (height - tierHeight) / 2,
            width - dpToPx(context, renderSpec.tierRightMarginDp),
            (height + tierHeight) / 2,
        )

        val actionsRow = getChildAt(3)
        val actionsWidth = actionsRow.measuredWidth
        val actionsHeight = actionsRow.measuredHeight
        val actionsLeft = (width - actionsWidth) / 2
        // The row is centered horizontally, and its bottom is actionsBottomMarginDp above the
        // panel's bottom edge.
        val actionsBottom = height - dpToPx(context, renderSpec.actionsBottomMarginDp)
        actionsRow.layout(
            actionsLeft,
            actionsBottom - actionsHeight,
            actionsLeft + actionsWidth,
            actionsBottom,
        )
    }

    /**
     * width and height are 0 before the first layout, so the display's pixel size stands in until
     * the view has been laid out.
     */
    private fun resolveLayoutSpec(level: Int): XmlKeyboardHeightAdjustRenderSpec {
        val resolvedWidth = width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val resolvedHeight = height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
        return XmlKeyboardHeightAdjustRenderSpec.forViewport(
            level = level,
            viewportWidthDp = resolvedWidth.toDpInt(resources.displayMetrics.density),
            viewportHeightDp = resolvedHeight.toDpInt(resources.displayMetrics.density),
        )
    }

    /**
     * Chooses the font by isUyghur and uses Typeface.DEFAULT when getFont returns null.
     */
    private fun panelTypeface(isUyghur: Boolean) =
        ResourcesCompat.getFont(
            context,
            if (isUyghur) R.font.ukijekran else R.font.alibaba_health,
        ) ?: Typeface.DEFAULT

    /**
     * Builds a filled rounded rectangle; a 1dp outline is added only when strokeColor is non-null.
     */
    private fun roundedDrawable(
        color: Int,
        radiusPx: Float,
        strokeColor: Int? = null,
    ): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            setCornerRadius(radiusPx)
            if (strokeColor != null) {
                setStroke(dpToPx(context, 1f), strokeColor)
            }
        }

    // Replaces the alpha channel with the given fraction (clamped to 0..1).
    private fun Int.withAlpha(alpha: Float): Int =
        ((alpha.coerceIn(0f, 1f) * 255f).toInt() shl 24) or (this and 0xFFFFFF)

    /**
     * Draws a pill-shaped rail with one dot per displayed level, and turns vertical touch
     * positions into levels that are passed to onLevelChange.
     */
    private class TierSliderView(
        context: Context,
    ) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var spec = XmlKeyboardHeightAdjustRenderSpec.from(0)
        private var palette = XmlKeyboardPalette.light
        private var isDarkMode = false
        private var onLevelChange: ((Int) -> Unit)? = null
        // Holds the level last reported in the current gesture; null means no gesture is active,
        // so the next DOWN always reports.
        private var lastEmittedLevel: Int? = null

        fun bind(
            spec: XmlKeyboardHeightAdjustRenderSpec,
            palette: XmlKeyboardPalette,
            isDarkMode: Boolean,
            onLevelChange: (Int) -> Unit,
        ) {
            this.spec = spec
            this.palette = palette
            this.isDarkMode = isDarkMode
            this.onLevelChange = onLevelChange
            // Redraws so the dots show the new spec's selection and the new colors.
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // The rail is a fixed 34dp wide and spans the full view height. A corner radius of
            // half its width gives rounded ends.
            val railWidth = dpToPx(context, 34f).toFloat()
            val railLeft = (width - railWidth) / 2f
            val railRight = railLeft + railWidth
            val radius = railWidth / 2f
            paint.style = Paint.Style.FILL
            paint.color =
                palette.accentColor.withAlpha(if (isDarkMode) 0.90f else 0.86f)
            canvas.drawRoundRect(
                railLeft,
                0f,
                railRight,
                height.toFloat(),
                radius,
                radius,
                paint,
            )
            // The outline is stroked over the same rectangle as the fill, so it traces the pill's
            // edge.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dpToPx(context, 1.2f).toFloat()
            paint.color =
                palette.toolPanelDividerColor.withAlpha(0.50f)
            canvas.drawRoundRect(
                railLeft,
                0f,
                railRight,
                height.toFloat(),
                radius,
                radius,
                paint,
            )

            // These 14dp insets must match the ones passed in onTouchEvent, or touch positions
            // would map to levels away from the drawn dots.
            val topInset = dpToPx(context, 14f).toFloat()
            val bottomInset = dpToPx(context, 14f).toFloat()
            val cx = width / 2f
            spec.displayLevels.forEachIndexed { index, tierSpec ->
                val cy =
                    tierCenterY(
                        index = index,
                        count = spec.displayLevels.size,
                        heightPx = height.toFloat(),
                        topInsetPx = topInset,
                        bottomInsetPx = bottomInset,
                    )
                paint.style = Paint.Style.FILL
                paint.color =
                    if (tierSpec.isSelected) {
                        palette.keyBackground
                    } else {
                        palette.keyBackground.withAlpha(0.28f)
                    }
                canvas.drawCircle(
                    cx,
                    cy,
                    dpToPx(context, if (tierSpec.isSelected) 5f else 2.5f).toFloat(),
                    paint,
                )
                // Only the selected dot gets a thin divider-colored ring at the same 5dp radius.
                if (tierSpec.isSelected) {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = dpToPx(context, 0.8f).toFloat()
                    paint.color =
                        palette.toolPanelDividerColor.withAlpha(0.68f)
                    canvas.drawCircle(cx, cy, dpToPx(context, 5f).toFloat(), paint)
                }
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Worked out for every event from the touch y and the displayed levels, using the same
            // insets onDraw uses for the dots.
            val previewLevel =
                XmlKeyboardHeightAdjustRenderSpec.resolveLevelForSliderY(
                    y = event.y,
                    heightPx = height,
                    levels = spec.displayLevels.map { it.level },
                    topInsetPx = dpToPx(context, 14f).toFloat(),
                    bottomInsetPx = dpToPx(context, 14f).toFloat(),
                )
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE,
                -> {
                    // Only report a level once per change while dragging.
                    if (lastEmittedLevel != previewLevel) {
                        lastEmittedLevel = previewLevel
                        onLevelChange?.invoke(previewLevel)
                    }
                    return true
                }

                MotionEvent.ACTION_UP -> {
                    // Clearing the level lets the next gesture report again, even when it lands on
                    // the same tier.
                    lastEmittedLevel = null
                    return true
                }

                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_OUTSIDE,
                -> {
                    lastEmittedLevel = null
                    return true
                }
            }
            // All other actions are consumed too, so the slider keeps receiving the whole gesture.
            return true
        }

        private fun tierCenterY(
            index: Int,
            count: Int,
            heightPx: Float,
            topInsetPx: Float,
            bottomInsetPx: Float,
        ): Float {
            // A single tier, or none, sits at the vertical center.
            if (count <= 1) {
                return heightPx / 2f
            }
            // Tiers are spread evenly between the insets. With height 200, insets of 14 and 5
            // tiers: usable 172, step 43, and index 2 sits at 14 + 86 = 100. The floor of 1 keeps
            // the step positive when the view is shorter than both insets.
            val usableHeight = (heightPx - topInsetPx - bottomInsetPx).coerceAtLeast(1f)
            val step = usableHeight / (count - 1)
            return topInsetPx + step * index
        }

        // Replaces the alpha channel with the given fraction (clamped to 0..1).
        private fun Int.withAlpha(alpha: Float): Int =
            ((alpha.coerceIn(0f, 1f) * 255f).toInt() shl 24) or (this and 0xFFFFFF)
    }
}
