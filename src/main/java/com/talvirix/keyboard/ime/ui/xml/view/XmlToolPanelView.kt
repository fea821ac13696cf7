/*
 * Builds the keyboard's tool panel: a rounded card holding a dark-mode switch row, a thin divider
 * and a vertically scrolling grid of tool items, each an icon above a one-line label. Each render
 * derives an XmlToolPanelRenderSpec from the keyboard state, the stored viewport and the available
 * width. It then resizes and pads the panel from that spec and rebuilds the card when
 * XmlToolPanelRenderPolicy asks for it, given whether a Signature of the spec inputs equals the
 * last one and the current child count. updateViewport stores new viewport data and, once render
 * has run, renders again with the cached state and palette. Switch changes and item taps are
 * passed to the callbacks.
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
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import coil.Coil
import coil.request.ImageRequest

import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeViewportLayoutSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette
import com.talvirix.keyboard.ime.ui.xml.model.XmlToolPanelIconKind
import com.talvirix.keyboard.ime.ui.xml.model.XmlToolPanelItemRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlToolPanelRenderPolicy
import com.talvirix.keyboard.ime.ui.xml.model.XmlToolPanelRenderSpec

/**
 * The callbacks receive both the dark-mode switch changes and the grid item taps.
 */
class XmlToolPanelView(
    context: Context,
    private val callbacks: ImeKeyboardCallbacks,
    requestRender: () -> Unit,
) : LinearLayout(context) {

    /**
     * A null value makes the next render's signature comparison fail, because a fresh Signature
     * never equals null; updateViewport and dispose both reset it this way.
     */
    private var lastSignature: Signature? = null
    private var viewportSpec: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default
    /**
     * Starts as the full screen width in dp (for example, 1080 px at density 3 gives 360 dp) and
     * is kept until updateViewport receives a positive width.
     */
    private var availableWidthDp: Float =
        context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
    /**
     * The last state and palette are cached so that updateViewport can render again without the
     * caller supplying them.
     */
    private var lastState: ImeKeyboardRenderState? = null
    private var lastPalette: XmlKeyboardPalette? = null

    /**
     * These padding and height values only hold until the first render, where applyPanelLayout
     * replaces both with values from the render spec.
     */
    init {
        orientation = VERTICAL
        setPadding(dpToPx(context, 12f), dpToPx(context, 8f), dpToPx(context, 12f), dpToPx(context, 8f))
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            dpToPx(context, 224f),
        )
    }

    /**
     * A width of zero or less, as reported before layout, keeps the previous width instead of
     * collapsing it; for example, 720 px at density 2 becomes 360 dp.
     */
    fun updateViewport(viewportSpec: XmlImeViewportLayoutSpec, widthPx: Int) {
        val density = context.resources.displayMetrics.density
        val nextAvailableWidthDp = if (widthPx > 0 && density > 0f) {
            widthPx / density
        } else {
            availableWidthDp
        }
        // When neither input changed, it returns early so repeated layout passes do not force a
        // rebuild.
        if (this.viewportSpec == viewportSpec && availableWidthDp == nextAvailableWidthDp) return
        this.viewportSpec = viewportSpec
        availableWidthDp = nextAvailableWidthDp
        // Clearing the signature makes the next comparison unequal, so a changed viewport is not
        // hidden by an equal-looking spec. Before the first render there is nothing cached, so the
        // method stops after storing the values.
        lastSignature = null
        val state = lastState ?: return
        val palette = lastPalette ?: return
        render(state, palette)
    }

    fun render(state: ImeKeyboardRenderState, palette: XmlKeyboardPalette) {
        lastState = state
        lastPalette = palette
        // The language is read on every render and stored in the signature, so switching to or
        // from Uyghur changes the fonts on the next rebuild.
        val isUyghur = LanguageManager.getInstance(context).isUyghur()
        val renderSpec = XmlToolPanelRenderSpec.fromState(
            state = state,
            viewport = viewportSpec,
            availableWidthDp = availableWidthDp,
        )
        // In the labels list, an item with only a resource id contributes that id's decimal text
        // and an item with neither contributes an empty string, so the comparison does not depend
        // on resolved translations.
        val signature = Signature(
            isDarkMode = state.keyboardState.isDarkMode,
            itemIds = renderSpec.items.map { it.id },
            iconUrls = renderSpec.items.map { it.iconUrl },
            labels = renderSpec.items.map { it.label ?: it.labelResId?.toString().orEmpty() },
            isUyghur = isUyghur,
            columnCount = renderSpec.columnCount,
            panelHeightDp = renderSpec.panelHeightDp,
            iconContainerSizeDp = renderSpec.iconContainerSizeDp,
            iconResIds = renderSpec.items.map { it.iconResId },
        )

        // Height, padding and background are applied on every call, outside the rebuild check, so
        // they follow each render even when the existing card is kept.
        applyPanelLayout(renderSpec)
        setBackgroundColor(palette.keyboardBackground)

        val needsRebuild = XmlToolPanelRenderPolicy.shouldRebuildContent(
            signature == lastSignature,
            childCount,
        )
        if (needsRebuild) {
            // The signature is stored only when the content is actually rebuilt, so it always
            // describes the card currently shown.
            lastSignature = signature
            removeAllViews()
            addView(createCard(state, palette, renderSpec, isUyghur))
        }
        requestLayout()
        invalidate()
    }

    /**
     * Clearing the signature means the next render compares against null.
     */
    fun dispose() {
        lastSignature = null
    }

    /**
     * Stacks the switch row, the divider and the grid; the grid gets zero height with weight 1, so
     * it takes whatever card height the row and divider leave.
     */
    private fun createCard(
        state: ImeKeyboardRenderState,
        palette: XmlKeyboardPalette,
        renderSpec: XmlToolPanelRenderSpec,
        isUyghur: Boolean,
    ): View = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(
            dpToPx(context, renderSpec.cardHorizontalPaddingDp),
            dpToPx(context, renderSpec.cardVerticalPaddingDp),
            dpToPx(context, renderSpec.cardHorizontalPaddingDp),
            dpToPx(context, renderSpec.cardVerticalPaddingDp),
        )
        // The card uses a 16 dp corner radius over the palette's card colour.
        background = roundedDrawable(palette.toolPanelCardBackground, dpToPx(context, 16f).toFloat())
        addView(createDarkModeRow(state, palette, renderSpec, isUyghur))
        addView(
            View(context).apply {
                setBackgroundColor(palette.toolPanelDividerColor)
            },
            LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(context, 0.5f)).apply {
                topMargin = dpToPx(context, renderSpec.dividerVerticalMarginDp)
                bottomMargin = dpToPx(context, renderSpec.dividerVerticalMarginDp)
            },
        )
        addView(
            createGrid(renderSpec, palette, isUyghur),
            LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f),
        )
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /**
     * If no layout params exist yet, new ones are created. In both cases the height is set from
     * panelHeightDp, and the params are reassigned so the view is laid out again with them.
     */
    private fun applyPanelLayout(renderSpec: XmlToolPanelRenderSpec) {
        val resolvedParams = layoutParams
            ?: LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(context, renderSpec.panelHeightDp.toFloat()))
        resolvedParams.height = dpToPx(context, renderSpec.panelHeightDp.toFloat())
        layoutParams = resolvedParams

        setPadding(
            dpToPx(context, renderSpec.outerHorizontalPaddingDp),
            dpToPx(context, renderSpec.outerVerticalPaddingDp),
            dpToPx(context, renderSpec.outerHorizontalPaddingDp),
            dpToPx(context, renderSpec.outerVerticalPaddingDp),
        )
    }

    /**
     * Builds the label on the left with weight 1, pushing the fixed 56×36 dp switch to the right
     * edge.
     */
    private fun createDarkModeRow(
        state: ImeKeyboardRenderState,
        palette: XmlKeyboardPalette,
        renderSpec: XmlToolPanelRenderSpec,
        isUyghur: Boolean,
    ): View = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dpToPx(context, 4f), 0, dpToPx(context, 4f), 0)
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            dpToPx(context, renderSpec.darkModeRowHeightDp),
        )

        addView(
            TextView(context).apply {
                // The string is resolved through the language-adjusted context that
                // LanguageManager returns, so the label follows the keyboard language.
                text = LanguageManager.getInstance(context)
                    .applyLanguage(context)
                    .getString(R.string.tool_panel_dark_mode)
                setTextColor(palette.toolPanelToggleLabelColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                typeface = panelTypeface(isUyghur)
                includeFontPadding = false
            },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
        )

        addView(
            Switch(context).apply {
                // isChecked is set before the listener is attached, so building the row does not
                // fire onDarkModeToggle. The track colour is fixed at build time and only changes
                // when a later render rebuilds the card.
                isChecked = state.keyboardState.isDarkMode
                thumbTintList = ColorStateList.valueOf(Color.WHITE)
                trackTintList = ColorStateList.valueOf(
                    if (state.keyboardState.isDarkMode) {
                        palette.toolPanelToggleTrackOn
                    } else {
                        palette.toolPanelToggleTrackOff
                    }
                )
                setOnCheckedChangeListener { _, isChecked ->
                    callbacks.onDarkModeToggle(isChecked)
                }
            },
            LayoutParams(dpToPx(context, 56f), dpToPx(context, 36f)),
        )
    }

    /**
     * Items are split into rows of columnCount. For example, 7 items in 3 columns give rows of 3,
     * 3 and 1, and the last row gets 2 empty weighted fillers. chunked throws
     * IllegalArgumentException if columnCount is zero or negative.
     */
    private fun createGrid(
        renderSpec: XmlToolPanelRenderSpec,
        palette: XmlKeyboardPalette,
        isUyghur: Boolean,
    ): View = ScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                val rows = renderSpec.items.chunked(renderSpec.columnCount)
                rows.forEachIndexed { rowIndex, rowItems ->
                    addView(
                        LinearLayout(context).apply {
                            orientation = HORIZONTAL
                            gravity = Gravity.CENTER
                            rowItems.forEach { rowItem ->
                                addView(
                                    createGridItem(rowItem, palette, renderSpec, isUyghur),
                                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
                                )
                            }
                            // Pad an incomplete last row so its items keep the column width.
                            repeat(renderSpec.columnCount - rowItems.size) {
                                addView(View(context), LayoutParams(0, 1, 1f))
                            }
                        },
                    )
                    // A fixed-height spacer goes between rows only, so no gap is added after the
                    // last row.
                    if (rowIndex < rows.lastIndex) {
                        addView(
                            View(context),
                            LayoutParams(1, dpToPx(context, renderSpec.rowGapDp)),
                        )
                    }
                }
            },
        )
    }

    /**
     * Each cell has weight 1 within its row; tapping anywhere in it reports the item's underlying
     * item object.
     */
    private fun createGridItem(
        renderItem: XmlToolPanelItemRenderSpec,
        palette: XmlKeyboardPalette,
        renderSpec: XmlToolPanelRenderSpec,
        isUyghur: Boolean,
    ): View = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(dpToPx(context, 4f), 0, dpToPx(context, 4f), 0)
        setOnClickListener { callbacks.onToolPanelItemClick(renderItem.item) }
        addView(createIcon(renderItem, palette, renderSpec))
        addView(
            TextView(context).apply {
                // The text comes from the literal label, then the resolved resource string, and is
                // empty when neither exists.
                text = renderItem.label ?: renderItem.labelResId?.let { resId ->
                    LanguageManager.getInstance(context).applyLanguage(context).getString(resId)
                }.orEmpty()
                setTextColor(palette.toolPanelLabelColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, renderSpec.labelTextSizeSp)
                typeface = panelTypeface(isUyghur)
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
            },
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dpToPx(context, renderSpec.labelTopMarginDp)
            },
        )
    }

    /**
     * The icon sits centred in a square container of iconContainerSizeDp with 10 dp rounded
     * corners in the item's background colour.
     */
    private fun createIcon(
        renderItem: XmlToolPanelItemRenderSpec,
        palette: XmlKeyboardPalette,
        renderSpec: XmlToolPanelRenderSpec,
    ): View = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        background = roundedDrawable(renderItem.backgroundColor, dpToPx(context, 10f).toFloat())
        val resourceIconSizePx = dpToPx(context, renderSpec.resourceIconSizeDp)
        when (renderItem.iconKind) {
            XmlToolPanelIconKind.NETWORK -> {
                val imageView = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }
                addView(imageView, LayoutParams(resourceIconSizePx, resourceIconSizePx))
                // Coil loads the image asynchronously into the ImageView, so the icon appears only
                // after the request completes.
                Coil.imageLoader(context).enqueue(
                    ImageRequest.Builder(context)
                        .data(renderItem.iconUrl)
                        .target(imageView)
                        .build(),
                )
            }

            XmlToolPanelIconKind.RESOURCE -> {
                addView(
                    ImageView(context).apply {
                        // With no iconResId the ImageView stays empty, but it still takes up the
                        // icon size.
                        renderItem.iconResId?.let { setImageResource(it) }
                        contentDescription = renderItem.label ?: renderItem.labelResId?.let { resId ->
                            LanguageManager.getInstance(context)
                                .applyLanguage(context)
                                .getString(resId)
                        }
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                    },
                    LayoutParams(resourceIconSizePx, resourceIconSizePx),
                )
            }

            else -> {
                // Any other kind is drawn on a canvas. A tint of 0 counts as unset and falls back
                // to the palette's toggle icon colour.
                addView(
                    ToolPanelMaterialIconView(context).apply {
                        bind(
                            kind = renderItem.iconKind,
                            color = renderItem.iconTintColor.takeIf { it != 0 } ?: palette.toolPanelToggleIconColor,
                        )
                    },
                    LayoutParams(
                        dpToPx(context, renderSpec.materialIconSizeDp),
                        dpToPx(context, renderSpec.materialIconSizeDp),
                    ),
                )
            }
        }
        layoutParams = LayoutParams(
            dpToPx(context, renderSpec.iconContainerSizeDp.toFloat()),
            dpToPx(context, renderSpec.iconContainerSizeDp.toFloat()),
        )
    }

    /**
     * The Uyghur font is used only when isUyghur is true; the default typeface is used if the font
     * resource cannot be loaded.
     */
    private fun panelTypeface(isUyghur: Boolean): Typeface =
        ResourcesCompat.getFont(context, if (isUyghur) R.font.ukijekran else R.font.alibaba_health)
            ?: Typeface.DEFAULT

    private fun roundedDrawable(color: Int, radiusPx: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = radiusPx
        }

    /**
     * The conversion truncates rather than rounds; for example, 12 dp at density 2.625 is 31.5,
     * which becomes 31 px.
     */
    private fun dpToPx(context: Context, dp: Number): Int =
        (dp.toFloat() * context.resources.displayMetrics.density).toInt()

    /**
     * Every shape is placed at fractions of the view's own width and height, so the drawing scales
     * with the size the parent assigns.
     */
    private class ToolPanelMaterialIconView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        private var kind: XmlToolPanelIconKind = XmlToolPanelIconKind.APPS
        private var color: Int = Color.BLACK

        fun bind(kind: XmlToolPanelIconKind, color: Int) {
            this.kind = kind
            this.color = color
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            paint.color = color
            // The stroke width is 8% of the width; for example, a 72 px view gets 5.76 px strokes.
            // Any kind not matched below falls through to the dot grid.
            paint.strokeWidth = width * 0.08f
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            when (kind) {
                XmlToolPanelIconKind.CLIPBOARD -> drawClipboard(canvas)
                XmlToolPanelIconKind.TRANSLATE -> drawTranslate(canvas)
                XmlToolPanelIconKind.MORE -> drawMore(canvas)
                else -> drawApps(canvas)
            }
        }

        // Draws a stroked board outline, then a filled tab overlapping its top edge, then two
        // horizontal strokes, with the second stroke shorter.
        private fun drawClipboard(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            paint.style = Paint.Style.STROKE
            canvas.drawRoundRect(
                RectF(w * 0.22f, h * 0.18f, w * 0.78f, h * 0.84f),
                w * 0.08f,
                w * 0.08f,
                paint,
            )
            paint.style = Paint.Style.FILL
            canvas.drawRoundRect(
                RectF(w * 0.35f, h * 0.10f, w * 0.65f, h * 0.26f),
                w * 0.05f,
                w * 0.05f,
                paint,
            )
            paint.style = Paint.Style.STROKE
            canvas.drawLine(w * 0.34f, h * 0.42f, w * 0.66f, h * 0.42f, paint)
            canvas.drawLine(w * 0.34f, h * 0.58f, w * 0.60f, h * 0.58f, paint)
        }

        // Draws a stroked circle centred at 38% of both dimensions with a diagonal line leaving
        // its lower right, and a separate path of joined strokes on the right side. Resetting the
        // shared path first stops segments from earlier draws from accumulating.
        private fun drawTranslate(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            paint.style = Paint.Style.STROKE
            canvas.drawCircle(w * 0.38f, h * 0.38f, w * 0.24f, paint)
            canvas.drawLine(w * 0.56f, h * 0.56f, w * 0.74f, h * 0.74f, paint)

            path.reset()
            path.moveTo(w * 0.64f, h * 0.28f)
            path.lineTo(w * 0.78f, h * 0.28f)
            path.lineTo(w * 0.88f, h * 0.62f)
            path.moveTo(w * 0.70f, h * 0.48f)
            path.lineTo(w * 0.84f, h * 0.48f)
            canvas.drawPath(path, paint)
        }

        // Draws three filled dots on the vertical centre line at 25%, 50% and 75% of the width.
        private fun drawMore(canvas: Canvas) {
            paint.style = Paint.Style.FILL
            val centerY = height / 2f
            val radius = width * 0.08f
            canvas.drawCircle(width * 0.25f, centerY, radius, paint)
            canvas.drawCircle(width * 0.50f, centerY, radius, paint)
            canvas.drawCircle(width * 0.75f, centerY, radius, paint)
        }

        // Draws a 3×3 grid of filled dots whose centres sit at 0.28, 0.50 and 0.72 of each
        // dimension, each with a radius of 5.5% of the width.
        private fun drawApps(canvas: Canvas) {
            paint.style = Paint.Style.FILL
            val radius = width * 0.055f
            for (row in 0..2) {
                for (column in 0..2) {
                    canvas.drawCircle(
                        width * (0.28f + column * 0.22f),
                        height * (0.28f + row * 0.22f),
                        radius,
                        paint,
                    )
                }
            }
        }
    }

    // Snapshot of the inputs that shape the panel content; the content is rebuilt only when it changes.
    private data class Signature(
        val isDarkMode: Boolean,
        val itemIds: List<String>,
        val iconUrls: List<String?>,
        val labels: List<String>,
        val isUyghur: Boolean,
        val columnCount: Int,
        val panelHeightDp: Int,
        val iconContainerSizeDp: Int,
        val iconResIds: List<Int?>,
    )
}
