package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.ChineseInputMode
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlChineseLayoutIcon
import com.talvirix.keyboard.ime.ui.xml.model.XmlChineseLayoutOptionRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlChineseLayoutSelectorRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeViewportLayoutSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette

/**
 * Chinese input method selector (pinyin / handwriting), built like [XmlUyghurLayoutSelectorView]:
 * two options side by side in one rounded card; picking one tells the host, closes the panel and
 * redraws.
 */
class XmlChineseLayoutSelectorView(
    context: Context,
    private val callbacks: ImeKeyboardCallbacks,
    private val requestRender: () -> Unit,
) : FrameLayout(context) {
    private var lastPalette: XmlKeyboardPalette? = null
    private var lastSignature: Signature? = null
    private var lastState: ImeKeyboardRenderState? = null
    private var viewportSpec: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default
    /** Full screen width in dp until updateViewport supplies the measured width. */
    private var availableWidthDp: Float =
        context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(224f))
    }

    fun updateViewport(viewportSpec: XmlImeViewportLayoutSpec, widthPx: Int) {
        val density = context.resources.displayMetrics.density
        // A width of 0 (not laid out yet) keeps the previous width.
        val nextAvailableWidthDp =
            if (widthPx > 0 && density > 0f) widthPx / density else availableWidthDp
        if (this.viewportSpec == viewportSpec && availableWidthDp == nextAvailableWidthDp) return
        this.viewportSpec = viewportSpec
        availableWidthDp = nextAvailableWidthDp
        lastSignature = null
        val state = lastState
        val palette = lastPalette
        if (state != null && palette != null) render(state, palette)
    }

    fun render(state: ImeKeyboardRenderState, palette: XmlKeyboardPalette) {
        lastState = state
        lastPalette = palette
        val spec = XmlChineseLayoutSelectorRenderSpec.from(
            current = state.keyboardState.chineseInputMode,
            viewport = viewportSpec,
            availableWidthDp = availableWidthDp,
        )
        val signature = Signature(
            isDarkMode = state.keyboardState.isDarkMode,
            selectedMode = state.keyboardState.chineseInputMode,
            panelHeightDp = spec.panelHeightDp,
            cardHeightDp = spec.cardHeightDp,
            optionWidthDp = spec.options.firstOrNull()?.optionWidthDp ?: 0,
        )
        if (signature == lastSignature) return
        lastSignature = signature

        removeAllViews()
        val currentParams = layoutParams
            ?: LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(spec.panelHeightDp.toFloat()))
        currentParams.height = dpToPx(spec.panelHeightDp.toFloat())
        layoutParams = currentParams
        setBackgroundColor(palette.keyboardBackground)
        addView(createCard(palette, spec, state))
    }

    private fun createCard(
        palette: XmlKeyboardPalette,
        spec: XmlChineseLayoutSelectorRenderSpec,
        state: ImeKeyboardRenderState,
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        val padding = dpToPx(spec.cardHorizontalPaddingDp.toFloat())
        setPadding(padding, 0, padding, 0)
        background = roundedDrawable(palette.keyBackground, dpToPx(24f).toFloat())
        spec.options.forEach { option -> addView(createOption(state, palette, option)) }
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            dpToPx(spec.cardHeightDp.toFloat()),
            Gravity.CENTER,
        ).apply {
            leftMargin = dpToPx(spec.cardHorizontalMarginDp.toFloat())
            rightMargin = dpToPx(spec.cardHorizontalMarginDp.toFloat())
        }
    }

    private fun createOption(
        state: ImeKeyboardRenderState,
        palette: XmlKeyboardPalette,
        option: XmlChineseLayoutOptionRenderSpec,
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(
            dpToPx(option.optionHorizontalPaddingDp.toFloat()),
            dpToPx(option.optionVerticalPaddingDp.toFloat()),
            dpToPx(option.optionHorizontalPaddingDp.toFloat()),
            dpToPx(option.optionVerticalPaddingDp.toFloat()),
        )
        background = optionBackground(option.selected, palette)
        // As in the Uyghur selector: the host is told first, then the panel hides and redraws.
        setOnClickListener {
            callbacks.onChineseInputModeSelected(option.mode)
            state.keyboardState.hideChineseLayoutSelector()
            requestRender()
        }
        val tint = if (option.selected) palette.accentColor else palette.keyTextColor
        addView(
            ImageView(context).apply {
                setImageResource(
                    when (option.icon) {
                        XmlChineseLayoutIcon.KEYBOARD -> R.drawable.ime_ic_keyboard
                        XmlChineseLayoutIcon.EDIT -> R.drawable.edit
                    }
                )
                imageTintList = ColorStateList.valueOf(tint)
            },
            LinearLayout.LayoutParams(
                dpToPx(option.iconSizeDp.toFloat()),
                dpToPx(option.iconSizeDp.toFloat()),
            ),
        )
        addView(
            TextView(context).apply {
                text = option.title
                setTextColor(tint)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, option.titleTextSizeSp)
                val base = ResourcesCompat.getFont(context, R.font.alibaba_health) ?: Typeface.DEFAULT
                typeface = if (option.selected) Typeface.create(base, Typeface.BOLD) else base
                gravity = if (option.centerTitle) Gravity.CENTER else Gravity.NO_GRAVITY
                includeFontPadding = false
            },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(6f)
            },
        )
        layoutParams = LinearLayout.LayoutParams(
            dpToPx(option.optionWidthDp.toFloat()),
            dpToPx(option.optionHeightDp.toFloat()),
        ).apply {
            leftMargin = dpToPx(option.optionHorizontalMarginDp.toFloat())
            rightMargin = dpToPx(option.optionHorizontalMarginDp.toFloat())
        }
    }

    /** Same look as the Uyghur options: a faint accent fill and accent border when selected. */
    private fun optionBackground(selected: Boolean, palette: XmlKeyboardPalette): GradientDrawable =
        roundedDrawable(
            color = if (selected) (0x19 shl 24) or (palette.accentColor and 0x00FFFFFF) else palette.keyBackground,
            radiusPx = dpToPx(8f).toFloat(),
        ).apply {
            setStroke(dpToPx(1.5f), if (selected) palette.accentColor else 0xFFE5E7EB.toInt())
        }

    private fun roundedDrawable(color: Int, radiusPx: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = radiusPx
        }

    private fun dpToPx(dp: Float): Int =
        (dp * context.resources.displayMetrics.density).toInt()

    private data class Signature(
        val isDarkMode: Boolean,
        val selectedMode: ChineseInputMode,
        val panelHeightDp: Int,
        val cardHeightDp: Int,
        val optionWidthDp: Int,
    )
}
