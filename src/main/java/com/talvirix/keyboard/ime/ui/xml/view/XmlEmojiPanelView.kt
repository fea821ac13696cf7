package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlEmojiPanelMetrics
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeViewportLayoutSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette

/**
 * 表情面板：最近使用的表情网格（尺寸来自 [XmlEmojiPanelMetrics]），底栏有退格与发送。
 */
class XmlEmojiPanelView(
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
        val metrics = XmlEmojiPanelMetrics.forPanel(
            availableWidthDp = (widthPx / density).toInt(),
            panelHeightDp = viewportSpec.maxStandalonePanelHeightDp,
        )
        removeAllViews()
        layoutParams = (layoutParams ?: LayoutParams(LayoutParams.MATCH_PARENT, 0)).apply {
            height = context.dpToPx(metrics.panelHeightDp)
        }
        setBackgroundColor(palette.emojiBackground)
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(TextView(context).apply {
            setText(R.string.emoji_recent)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(context.dpToPx(metrics.gridPaddingDp * 3), 0, 0, 0)
            setTextColor(palette.emojiTitleColor)
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, context.dpToPx(metrics.titleBarHeightDp)))
        val grid = GridLayout(context).apply {
            columnCount = metrics.columnCount
            setBackgroundColor(palette.emojiGridBackground)
            val cellWidth = (widthPx - context.dpToPx(metrics.gridPaddingDp * 2)) / metrics.columnCount
            state.keyboardState.recentEmojis.forEach { emoji ->
                addView(TextView(context).apply {
                    text = emoji
                    gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, metrics.emojiTextSizeSp.toFloat())
                    setOnClickListener { callbacks.onEmojiSelected(emoji) }
                }, GridLayout.LayoutParams().apply {
                    width = cellWidth
                    height = context.dpToPx(metrics.rowHeightDp)
                })
            }
        }
        column.addView(ScrollView(context).apply {
            val padding = context.dpToPx(metrics.gridPaddingDp)
            setPadding(padding, padding, padding, padding)
            addView(grid)
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        column.addView(createBottomBar(metrics, palette), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, context.dpToPx(metrics.bottomBarHeightDp)))
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun createBottomBar(metrics: XmlEmojiPanelMetrics, palette: XmlKeyboardPalette) =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            setBackgroundColor(palette.emojiBottomBarBackground)
            addView(ImageView(context).apply {
                setImageResource(R.drawable.delete)
                setColorFilter(palette.emojiBackspaceColor)
                val padding = context.dpToPx(metrics.backspaceIconPaddingDp)
                setPadding(padding, padding, padding, padding)
                setOnClickListener {
                    callbacks.onEmojiBackspace()
                    requestRender()
                }
            }, LinearLayout.LayoutParams(context.dpToPx(metrics.backspaceButtonSizeDp), context.dpToPx(metrics.backspaceButtonSizeDp)))
            addView(TextView(context).apply {
                setText(R.string.send_code)
                gravity = Gravity.CENTER
                setTextColor(palette.emojiSendButtonText)
                background = GradientDrawable().apply {
                    setColor(palette.emojiSendButtonBg)
                    cornerRadius = context.dpToPx(6).toFloat()
                }
                setPadding(context.dpToPx(metrics.sendButtonHorizontalPaddingDp), 0, context.dpToPx(metrics.sendButtonHorizontalPaddingDp), 0)
                setOnClickListener { callbacks.onEmojiEnter() }
            }, LinearLayout.LayoutParams(context.dpToPx(metrics.sendButtonWidthDp), context.dpToPx(metrics.sendButtonHeightDp)).apply {
                marginEnd = context.dpToPx(metrics.gridPaddingDp * 2)
            })
        }
}
