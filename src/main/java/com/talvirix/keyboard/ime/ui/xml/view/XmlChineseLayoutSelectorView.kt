package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlChineseLayoutSelectorRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeViewportLayoutSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette

/**
 * 中文输入方式选择面板（拼音 / 手写），按 [XmlChineseLayoutSelectorRenderSpec] 绘制；选择交给服务处理。
 */
class XmlChineseLayoutSelectorView(
    context: Context,
    private val callbacks: ImeKeyboardCallbacks,
    private val requestRender: () -> Unit,
) : FrameLayout(context) {
    private var viewportSpec: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default
    private var availableWidthDp: Float =
        context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
    private var lastState: ImeKeyboardRenderState? = null
    private var lastPalette: XmlKeyboardPalette? = null

    fun updateViewport(viewportSpec: XmlImeViewportLayoutSpec, widthPx: Int) {
        this.viewportSpec = viewportSpec
        if (widthPx > 0) availableWidthDp = widthPx / context.resources.displayMetrics.density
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
        removeAllViews()
        layoutParams = (layoutParams ?: LayoutParams(LayoutParams.MATCH_PARENT, 0)).apply {
            height = context.dpToPx(spec.panelHeightDp)
        }
        setBackgroundColor(palette.keyboardBackground)
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(context.dpToPx(spec.cardHorizontalPaddingDp), 0, context.dpToPx(spec.cardHorizontalPaddingDp), 0)
            background = GradientDrawable().apply {
                setColor(palette.keyBackground)
                cornerRadius = context.dpToPx(24).toFloat()
            }
        }
        spec.options.forEach { option ->
            card.addView(
                TextView(context).apply {
                    text = option.title
                    gravity = if (option.centerTitle) Gravity.CENTER else Gravity.NO_GRAVITY
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, option.titleTextSizeSp)
                    setTextColor(if (option.selected) palette.accentColor else palette.keyTextColor)
                    background = GradientDrawable().apply {
                        setColor(if (option.selected) palette.keyBackgroundPressed else palette.keyBackground)
                        setStroke(context.dpToPx(1), if (option.selected) palette.accentColor else palette.popupBorderColor)
                        cornerRadius = context.dpToPx(12).toFloat()
                    }
                    setOnClickListener {
                        callbacks.onChineseInputModeSelected(option.mode)
                        requestRender()
                    }
                },
                LinearLayout.LayoutParams(context.dpToPx(option.optionWidthDp), context.dpToPx(option.optionHeightDp)).apply {
                    leftMargin = context.dpToPx(option.optionHorizontalMarginDp)
                    rightMargin = context.dpToPx(option.optionHorizontalMarginDp)
                },
            )
        }
        addView(
            card,
            LayoutParams(LayoutParams.MATCH_PARENT, context.dpToPx(spec.cardHeightDp), Gravity.CENTER).apply {
                leftMargin = context.dpToPx(spec.cardHorizontalMarginDp)
                rightMargin = context.dpToPx(spec.cardHorizontalMarginDp)
            },
        )
    }
}
