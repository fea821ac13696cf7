package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.EmojiData
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlEmojiPanelMetrics
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeViewportLayoutSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette

/**
 * XML emoji panel: a title bar (category name + back arrow), the emoji grid and a bottom bar
 * (category tabs, backspace, send). Same rules as the Compose EmojiKeyboardView: the "recent"
 * category shows only once 6 emojis have been used, and selectedEmojiCategory is a position in
 * the list of visible categories, not EmojiCategory.index.
 */
class XmlEmojiPanelView(
    context: Context,
    private val callbacks: ImeKeyboardCallbacks,
    private val requestRender: () -> Unit,
) : LinearLayout(context) {
    private var lastSignature: Signature? = null
    private var lastState: ImeKeyboardRenderState? = null
    private var lastPalette: XmlKeyboardPalette? = null
    private var viewportSpec: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default
    private var availableWidthDp: Float =
        context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(XmlEmojiPanelMetrics.DefaultPanelHeightDp))
    }

    fun updateViewport(viewportSpec: XmlImeViewportLayoutSpec, widthPx: Int) {
        val density = context.resources.displayMetrics.density
        val nextAvailableWidthDp =
            if (widthPx > 0 && density > 0f) widthPx / density else availableWidthDp
        if (this.viewportSpec == viewportSpec && availableWidthDp == nextAvailableWidthDp) return
        this.viewportSpec = viewportSpec
        availableWidthDp = nextAvailableWidthDp
        lastSignature = null
        val state = lastState ?: return
        val palette = lastPalette ?: return
        render(state, palette)
    }

    fun render(state: ImeKeyboardRenderState, palette: XmlKeyboardPalette) {
        lastState = state
        lastPalette = palette
        val keyboardState = state.keyboardState
        val categories = if (keyboardState.recentEmojis.size >= 6) {
            EmojiData.categories
        } else {
            EmojiData.categories.filter { it.index != 0 }
        }
        // A position left over from when recents were shown falls back to the first category.
        if (keyboardState.selectedEmojiCategory >= categories.size) keyboardState.updateEmojiCategory(0)
        val selected = keyboardState.selectedEmojiCategory
        val category = categories[selected]
        val emojis = if (category.index == 0) keyboardState.recentEmojis.toList() else category.emojis
        val metrics = XmlEmojiPanelMetrics.forPanel(
            availableWidthDp = availableWidthDp.toInt(),
            panelHeightDp = viewportSpec.maxStandalonePanelHeightDp,
        )
        val signature = Signature(keyboardState.isDarkMode, state.isUyghur, categories.size, selected, emojis, metrics)
        if (signature == lastSignature) return
        lastSignature = signature

        removeAllViews()
        layoutParams = (layoutParams ?: LayoutParams(LayoutParams.MATCH_PARENT, 0)).apply {
            height = dpToPx(metrics.panelHeightDp)
        }
        setBackgroundColor(palette.emojiBackground)
        val localized = LanguageManager.getInstance(context).applyLanguage(context)
        addView(createTitleBar(localized.getString(category.nameResId), state.isUyghur, palette, metrics))
        addView(
            createGrid(emojis, palette, metrics),
            LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f),
        )
        addView(createBottomBar(categories, selected, localized.getString(R.string.send_code), state, palette, metrics))
    }

    private fun createTitleBar(
        name: String,
        isUyghur: Boolean,
        palette: XmlKeyboardPalette,
        metrics: XmlEmojiPanelMetrics,
    ): View = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dpToPx(12), 0, dpToPx(12), 0)
        val title = TextView(context).apply {
            text = name
            setTextColor(palette.emojiTitleColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = panelTypeface(isUyghur)
            includeFontPadding = false
        }
        val back = TextView(context).apply {
            text = "\u2192"
            gravity = Gravity.CENTER
            setTextColor(palette.emojiArrowColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = Typeface.DEFAULT_BOLD
            setOnClickListener {
                lastState?.keyboardState?.hideEmojiKeyboard()
                requestRender()
            }
        }
        // Uyghur puts the arrow first; in both orders the name and the arrow sit at opposite ends.
        val titleParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        val backParams = LayoutParams(dpToPx(32), dpToPx(32))
        if (isUyghur) {
            title.gravity = Gravity.END
            addView(back, backParams)
            addView(title, titleParams)
        } else {
            addView(title, titleParams)
            addView(back, backParams)
        }
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(metrics.titleBarHeightDp))
    }

    private fun createGrid(
        emojis: List<String>,
        palette: XmlKeyboardPalette,
        metrics: XmlEmojiPanelMetrics,
    ): View {
        val column = LinearLayout(context).apply {
            orientation = VERTICAL
            val padding = dpToPx(metrics.gridPaddingDp)
            setPadding(padding, padding, padding, padding)
        }
        emojis.chunked(metrics.columnCount).forEach { rowEmojis ->
            val row = LinearLayout(context).apply { orientation = HORIZONTAL }
            // A short last row keeps the full column width per cell, so its emojis line up.
            for (i in 0 until metrics.columnCount) {
                val emoji = rowEmojis.getOrNull(i)
                row.addView(
                    TextView(context).apply {
                        gravity = Gravity.CENTER
                        includeFontPadding = false
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, metrics.emojiTextSizeSp.toFloat())
                        if (emoji != null) {
                            text = emoji
                            setOnClickListener { callbacks.onEmojiSelected(emoji) }
                        }
                    },
                    LayoutParams(0, dpToPx(metrics.rowHeightDp), 1f),
                )
            }
            column.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        return ScrollView(context).apply {
            setBackgroundColor(palette.emojiGridBackground)
            addView(column)
        }
    }

    private fun createBottomBar(
        categories: List<EmojiData.EmojiCategory>,
        selected: Int,
        sendLabel: String,
        state: ImeKeyboardRenderState,
        palette: XmlKeyboardPalette,
        metrics: XmlEmojiPanelMetrics,
    ): View = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dpToPx(4), 0, dpToPx(4), 0)
        setBackgroundColor(palette.emojiBottomBarBackground)
        val tabs = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        categories.forEachIndexed { position, category ->
            tabs.addView(
                TextView(context).apply {
                    text = category.icon
                    gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    if (position == selected) {
                        background = roundedDrawable(palette.emojiCategorySelectedBg, dpToPx(5).toFloat())
                    }
                    setOnClickListener {
                        state.keyboardState.updateEmojiCategory(position)
                        requestRender()
                    }
                },
                LayoutParams(0, dpToPx(metrics.categoryTabSizeDp), 1f),
            )
        }
        addView(tabs, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(
            ImageView(context).apply {
                setImageResource(R.drawable.delete)
                imageTintList = ColorStateList.valueOf(palette.emojiBackspaceColor)
                val padding = dpToPx(metrics.backspaceIconPaddingDp)
                setPadding(padding, padding, padding, padding)
                setOnClickListener { callbacks.onEmojiBackspace() }
            },
            LayoutParams(dpToPx(metrics.backspaceButtonSizeDp), dpToPx(metrics.backspaceButtonSizeDp)),
        )
        addView(
            TextView(context).apply {
                text = sendLabel
                gravity = Gravity.CENTER
                setTextColor(palette.emojiSendButtonText)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                typeface = panelTypeface(state.isUyghur)
                val padding = dpToPx(metrics.sendButtonHorizontalPaddingDp)
                setPadding(padding, 0, padding, 0)
                minWidth = dpToPx(metrics.sendButtonWidthDp)
                background = roundedDrawable(palette.emojiSendButtonBg, dpToPx(5).toFloat())
                setOnClickListener { callbacks.onEmojiEnter() }
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(metrics.sendButtonHeightDp)).apply {
                leftMargin = dpToPx(4)
                rightMargin = dpToPx(4)
            },
        )
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(metrics.bottomBarHeightDp))
    }

    private fun panelTypeface(isUyghur: Boolean): Typeface =
        ResourcesCompat.getFont(context, if (isUyghur) R.font.ukijekran else R.font.alibaba_health)
            ?: Typeface.DEFAULT

    private fun roundedDrawable(color: Int, radiusPx: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = radiusPx
        }

    private fun dpToPx(dp: Int): Int =
        (dp * context.resources.displayMetrics.density).toInt()

    /** The panel is rebuilt only when one of these changes; recents are part of it while shown. */
    private data class Signature(
        val isDarkMode: Boolean,
        val isUyghur: Boolean,
        val categoryCount: Int,
        val selectedCategory: Int,
        val emojis: List<String>,
        val metrics: XmlEmojiPanelMetrics,
    )
}
