package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlClipboardPanelRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeViewportLayoutSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette

/**
 * 剪贴板历史面板：标题栏（全部删除）与按 [XmlClipboardPanelRenderSpec] 排列的条目；点击条目上屏，
 * 翻译图标把条目送进翻译栏。
 */
class XmlClipboardPanelView(
    context: Context,
    private val callbacks: ImeKeyboardCallbacks,
    private val requestRender: () -> Unit,
) : FrameLayout(context) {
    private var viewportSpec: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default
    private var widthPx: Int = context.resources.displayMetrics.widthPixels
    private var lastState: ImeKeyboardRenderState? = null
    private var lastPalette: XmlKeyboardPalette? = null

    fun updateViewport(viewportSpec: XmlImeViewportLayoutSpec, widthPx: Int) {
        this.viewportSpec = viewportSpec
        if (widthPx > 0) this.widthPx = widthPx
        val state = lastState
        val palette = lastPalette
        if (state != null && palette != null) render(state, palette)
    }

    fun render(state: ImeKeyboardRenderState, palette: XmlKeyboardPalette) {
        lastState = state
        lastPalette = palette
        val density = context.resources.displayMetrics.density
        val spec = XmlClipboardPanelRenderSpec.forPanel(
            items = state.keyboardState.clipboardItems.toList(),
            availableWidthDp = (widthPx / density).toInt(),
            panelHeightDp = viewportSpec.maxStandalonePanelHeightDp,
        )
        removeAllViews()
        layoutParams = (layoutParams ?: LayoutParams(LayoutParams.MATCH_PARENT, 0)).apply {
            height = context.dpToPx(spec.panelHeightDp)
        }
        setBackgroundColor(palette.keyboardBackground)
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(createTitleBar(spec, palette), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, context.dpToPx(spec.titleBarHeightDp)))
        val body: android.view.View = if (spec.isEmpty) {
            TextView(context).apply {
                setText(R.string.clipboard_empty)
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.emptyTextSizeSp.toFloat())
                setTextColor(palette.keyHintColor)
            }
        } else {
            ScrollView(context).apply {
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(
                        context.dpToPx(spec.listHorizontalPaddingDp), context.dpToPx(spec.listVerticalPaddingDp),
                        context.dpToPx(spec.listHorizontalPaddingDp), context.dpToPx(spec.listVerticalPaddingDp),
                    )
                    spec.rows.forEach { row ->
                        addView(
                            createRow(row.text, spec, palette, { callbacks.onClipboardItemClick(row.item) }) {
                                callbacks.onClipboardTranslateClick(row.item)
                                requestRender()
                            },
                            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                                bottomMargin = context.dpToPx(spec.itemBottomMarginDp)
                            },
                        )
                    }
                })
            }
        }
        column.addView(body, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun createTitleBar(spec: XmlClipboardPanelRenderSpec, palette: XmlKeyboardPalette) =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(context.dpToPx(spec.listHorizontalPaddingDp), 0, context.dpToPx(spec.listHorizontalPaddingDp), 0)
            addView(TextView(context).apply {
                setText(R.string.clipboard_title)
                setTextColor(palette.keyTextColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.itemTextSizeSp.toFloat())
            }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                setText(R.string.clipboard_delete_all)
                setTextColor(palette.accentColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.itemTextSizeSp.toFloat())
                setOnClickListener { callbacks.onClipboardDeleteAllClick() }
            })
        }

    private fun createRow(
        text: String,
        spec: XmlClipboardPanelRenderSpec,
        palette: XmlKeyboardPalette,
        onClick: () -> Unit,
        onTranslate: () -> Unit,
    ) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(
            context.dpToPx(spec.itemHorizontalPaddingDp), context.dpToPx(spec.itemVerticalPaddingDp),
            context.dpToPx(spec.itemHorizontalPaddingDp), context.dpToPx(spec.itemVerticalPaddingDp),
        )
        background = GradientDrawable().apply {
            setColor(palette.keyBackground)
            cornerRadius = context.dpToPx(spec.itemCornerRadiusDp).toFloat()
        }
        setOnClickListener { onClick() }
        addView(TextView(context).apply {
            this.text = text
            maxLines = spec.itemMaxLines
            ellipsize = android.text.TextUtils.TruncateAt.END
            setTextColor(palette.keyTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.itemTextSizeSp.toFloat())
        }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(ImageView(context).apply {
            setImageResource(R.drawable.translate)
            val padding = context.dpToPx(spec.itemIconPaddingDp)
            setPadding(padding, padding, padding, padding)
            setOnClickListener { onTranslate() }
        }, LinearLayout.LayoutParams(context.dpToPx(spec.itemIconSizeDp), context.dpToPx(spec.itemIconSizeDp)).apply {
            marginStart = context.dpToPx(spec.itemTextStartMarginDp)
        })
    }
}
