/*
 * Draws a panel for choosing a Uyghur keyboard layout: a rounded card holding one tappable option
 * per entry in the render spec, each with a small grid of key dots and a title. render stores the
 * latest state and palette, builds a spec from the current layout, viewport and available width,
 * and rebuilds the whole view tree only when a Signature of those inputs changes. updateViewport
 * records new sizing, clears the signature and re-renders from the stored inputs. A tap reports
 * the choice through callbacks, hides the selector in the keyboard state and asks the host to
 * render again.
 */
package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.UyghurLayoutType
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeViewportLayoutSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette
import com.talvirix.keyboard.ime.ui.xml.model.XmlUyghurLayoutOptionRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlUyghurLayoutSelectorRenderSpec

class XmlUyghurLayoutSelectorView(
    context: Context,
    private val callbacks: ImeKeyboardCallbacks,
    private val requestRender: () -> Unit,
) : FrameLayout(context) {
    /**
     * Kept so updateViewport can re-render without being handed a state; a null lastSignature
     * forces the next render to rebuild.
     */
    private var lastPalette: XmlKeyboardPalette? = null
    private var lastSignature: Signature? = null
    private var lastState: ImeKeyboardRenderState? = null
    private var viewportSpec: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default
    /**
     * Starts as the screen width in dp, e.g. 1080 px at density 2.625 gives about 411.4 dp, until
     * updateViewport reports a positive width.
     */
    private var availableWidthDp: Float =
        context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density

    init {
        // Placeholder height until the first render sets the spec's panel height.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(context, 224f))
    }

    fun updateViewport(viewportSpec: XmlImeViewportLayoutSpec, widthPx: Int) {
        val density = context.resources.displayMetrics.density
        val nextAvailableWidthDp =
            if (widthPx > 0 && density > 0f) widthPx / density else availableWidthDp
        if (this.viewportSpec == viewportSpec && availableWidthDp == nextAvailableWidthDp) return
        this.viewportSpec = viewportSpec
        availableWidthDp = nextAvailableWidthDp
        // The signature holds only a few derived sizes, so clearing it makes sure other spec
        // values that depend on width or viewport, such as paddings and margins, are rebuilt too.
        lastSignature = null
        val state = lastState
        val palette = lastPalette
        // Nothing is drawn if render has never run, since there is no state or palette to draw
        // with.
        if (state != null && palette != null) render(state, palette)
    }

    fun render(state: ImeKeyboardRenderState, palette: XmlKeyboardPalette) {
        lastState = state
        lastPalette = palette
        val spec = XmlUyghurLayoutSelectorRenderSpec.from(
            current = state.keyboardState.uyghurLayoutType,
            viewport = viewportSpec,
            availableWidthDp = availableWidthDp,
        )
        // Only these fields decide whether to rebuild; a palette change that leaves isDarkMode the
        // same, or a change in titles or text sizes alone, keeps the existing views.
        val signature = Signature(
            isDarkMode = state.keyboardState.isDarkMode,
            selectedLayout = state.keyboardState.uyghurLayoutType,
            panelHeightDp = spec.panelHeightDp,
            cardHeightDp = spec.cardHeightDp,
            optionWidthDp = spec.options.firstOrNull()?.optionWidthDp ?: 0,
        )
        if (signature == lastSignature) return
        lastSignature = signature

        // Views are thrown away and recreated rather than updated in place, so click listeners
        // always capture the state passed to this call.
        removeAllViews()
        // Reuses the current params object so only its height changes.
        val currentParams = layoutParams
            ?: LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(context, spec.panelHeightDp.toFloat()))
        currentParams.height = dpToPx(context, spec.panelHeightDp.toFloat())
        layoutParams = currentParams
        setBackgroundColor(palette.keyboardBackground)
        addView(
            createCard(state, palette, spec),
        )
    }

    private fun createCard(
        state: ImeKeyboardRenderState,
        palette: XmlKeyboardPalette,
        spec: XmlUyghurLayoutSelectorRenderSpec,
    ): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(
                dpToPx(spec.cardHorizontalPaddingDp),
                0,
                dpToPx(spec.cardHorizontalPaddingDp),
                0,
            )
            // The card's corners are 24 dp; each option inside uses 8 dp corners from
            // optionBackground.
            background = roundedDrawable(palette.keyBackground, dpToPx(24f).toFloat())
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // If any option asks to align to the end, the whole row is pushed right;
                    // otherwise options are centred.
                    gravity = if (spec.options.any { it.alignToEnd }) Gravity.RIGHT or Gravity.CENTER_VERTICAL
                    else Gravity.CENTER
                    spec.options.forEach { option ->
                        addView(createOption(state, palette, option))
                    }
                },
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
            )
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                dpToPx(spec.cardHeightDp.toFloat()),
                Gravity.CENTER,
            ).apply {
                leftMargin = dpToPx(spec.cardHorizontalMarginDp)
                rightMargin = dpToPx(spec.cardHorizontalMarginDp)
            }
        }
    }

    private fun createOption(
        state: ImeKeyboardRenderState,
        palette: XmlKeyboardPalette,
        option: XmlUyghurLayoutOptionRenderSpec,
    ): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(
                dpToPx(option.optionHorizontalPaddingDp),
                dpToPx(option.optionVerticalPaddingDp),
                dpToPx(option.optionHorizontalPaddingDp),
                dpToPx(option.optionVerticalPaddingDp),
            )
            background = optionBackground(option.selected, palette)
            // Order matters: the choice is reported first, then the selector is hidden, and
            // requestRender runs last so the next render sees both changes.
            setOnClickListener {
                callbacks.onUyghurLayoutSelected(option.type)
                // Uses the state captured when this option was built, which is the latest one
                // because any newer render with a new signature rebuilds these views.
                state.keyboardState.hideUyghurLayoutSelector()
                requestRender()
            }
            addView(createKeyboardIcon(option.type, option.selected, palette, option))
            addView(
                TextView(context).apply {
                    text = option.title
                    setTextColor(if (option.selected) palette.accentColor else palette.keyTextColor)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, option.titleTextSizeSp)
                    typeface = uyghurTypeface(option.selected)
                    gravity = if (option.centerTitle) Gravity.CENTER else Gravity.NO_GRAVITY
                    textAlignment = if (option.centerTitle) TEXT_ALIGNMENT_CENTER else TEXT_ALIGNMENT_GRAVITY
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
            )
            layoutParams = LinearLayout.LayoutParams(
                dpToPx(option.optionWidthDp.toFloat()),
                dpToPx(option.optionHeightDp),
            ).apply {
                leftMargin = dpToPx(option.optionHorizontalMarginDp)
                rightMargin = dpToPx(option.optionHorizontalMarginDp)
            }
        }
    }

    private fun createKeyboardIcon(
        type: UyghurLayoutType,
        selected: Boolean,
        palette: XmlKeyboardPalette,
        option: XmlUyghurLayoutOptionRenderSpec,
    ): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Each number is the dot count of one row, so LAYOUT_26 draws 17 dots and LAYOUT_32
            // draws 19; the when is exhaustive, so a new layout type must be added here.
            val rows = when (type) {
                UyghurLayoutType.LAYOUT_26 -> listOf(5, 4, 5, 3)
                UyghurLayoutType.LAYOUT_32 -> listOf(5, 5, 6, 3)
            }
            rows.forEachIndexed { index, count ->
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                        // With four rows rows.lastIndex is 3, so rows at index 2 and 3 accent
                        // their first and last dots; a selected option accents every dot.
                        repeat(count) { keyIndex ->
                            // Outer keys of the last two rows are always accented.
                            val highlighted =
                                selected || (index >= rows.lastIndex - 1 && (keyIndex == 0 || keyIndex == count - 1))
                            addView(
                                keyDot(
                                    color = if (highlighted) palette.accentColor else palette.keyHintColor,
                                    option = option,
                                ),
                            )
                        }
                    },
                )
            }
        }

    private fun keyDot(color: Int, option: XmlUyghurLayoutOptionRenderSpec): View = View(context).apply {
        // Each dot is a small rectangle with 2 dp corners whose size and spacing come from the
        // option spec.
        background = roundedDrawable(color, dpToPx(2f).toFloat())
        layoutParams = LinearLayout.LayoutParams(
            dpToPx(option.keyDotWidthDp),
            dpToPx(option.keyDotHeightDp),
        ).apply {
            leftMargin = dpToPx(option.keyDotHorizontalMarginDp)
            rightMargin = dpToPx(option.keyDotHorizontalMarginDp)
            bottomMargin = dpToPx(option.keyDotBottomMarginDp)
        }
    }

    private fun optionBackground(selected: Boolean, palette: XmlKeyboardPalette): GradientDrawable =
        roundedDrawable(
            color = if (selected) withAlpha(palette.accentColor, 0.1f) else palette.keyBackground,
            radiusPx = dpToPx(8f).toFloat(),
        ).apply {
            setStroke(
                dpToPx(1.5f),
                if (selected) palette.accentColor else 0xFFE5E7EB.toInt(),
            )
        }

    private fun uyghurTypeface(selected: Boolean): Typeface {
        // The font is looked up on every call, and the default typeface is used when getFont
        // returns null.
        val base = ResourcesCompat.getFont(context, R.font.ukijekran) ?: Typeface.DEFAULT
        // Bold for the selected option is made from the loaded font with Typeface.create rather
        // than a separate bold font file.
        return if (selected) Typeface.create(base, Typeface.BOLD) else base
    }

    private fun roundedDrawable(color: Int, radiusPx: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = radiusPx
        }

    private fun withAlpha(color: Int, alpha: Float): Int {
        // Alpha is clamped to 0..1 and truncated, e.g. 0.1 gives 25.5 then 25; the input color's
        // own alpha bits are dropped and replaced.
        val clampedAlpha = (alpha.coerceIn(0f, 1f) * 255f).toInt()
        return (clampedAlpha shl 24) or (color and 0x00FFFFFF)
    }

    /**
     * Takes any Number so Int and Float dp values from the spec share one conversion.
     */
    private fun dpToPx(dp: Number): Int =
        dpToPx(context, dp)

    private fun dpToPx(context: Context, dp: Number): Int =
        (dp.toFloat() * context.resources.displayMetrics.density).toInt()

    /**
     * Data-class equality compares every field, which is what lets render skip rebuilding when
     * nothing listed here changed.
     */
    private data class Signature(
        val isDarkMode: Boolean,
        val selectedLayout: UyghurLayoutType,
        val panelHeightDp: Int,
        val cardHeightDp: Int,
        val optionWidthDp: Int,
    )
}
