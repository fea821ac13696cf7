package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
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
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlClipboardPanelRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlClipboardRowRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeViewportLayoutSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette

/**
 * XML clipboard panel, the same as the Compose ClipboardView: a title bar (clear all + title +
 * back to keyboard, mirrored for Uyghur) over a scrolling list of cards; a card's left side is
 * the translate button, and a tap anywhere else on it commits its text.
 */
class XmlClipboardPanelView(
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
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(264))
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
        val spec = XmlClipboardPanelRenderSpec.forPanel(
            items = state.keyboardState.clipboardItems.toList(),
            availableWidthDp = availableWidthDp.toInt(),
            panelHeightDp = viewportSpec.maxStandalonePanelHeightDp,
        )
        val signature = Signature(state.keyboardState.isDarkMode, state.isUyghur, spec)
        if (signature == lastSignature) return
        lastSignature = signature

        removeAllViews()
        layoutParams = (layoutParams ?: LayoutParams(LayoutParams.MATCH_PARENT, 0)).apply {
            height = dpToPx(spec.panelHeightDp)
        }
        setBackgroundColor(palette.emojiBackground)
        val localized = LanguageManager.getInstance(context).applyLanguage(context)
        addView(createTitleBar(localized.getString(R.string.clipboard_title), state, palette, spec))
        val body = if (spec.isEmpty) {
            // The title bar stays, so back and clear-all remain reachable on an empty list.
            TextView(context).apply {
                text = localized.getString(R.string.clipboard_empty)
                gravity = Gravity.CENTER
                setTextColor(palette.emojiTitleColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.emptyTextSizeSp.toFloat())
                typeface = panelTypeface(state.isUyghur)
            }
        } else {
            ScrollView(context).apply {
                addView(
                    LinearLayout(context).apply {
                        orientation = VERTICAL
                        setPadding(
                            dpToPx(spec.listHorizontalPaddingDp),
                            dpToPx(spec.listVerticalPaddingDp),
                            dpToPx(spec.listHorizontalPaddingDp),
                            dpToPx(spec.listVerticalPaddingDp),
                        )
                        spec.rows.forEach { row -> addView(createRow(row, state.isUyghur, palette, spec)) }
                    },
                )
            }
        }
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    private fun createTitleBar(
        title: String,
        state: ImeKeyboardRenderState,
        palette: XmlKeyboardPalette,
        spec: XmlClipboardPanelRenderSpec,
    ): View = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dpToPx(12), 0, dpToPx(12), 0)
        val deleteAll = iconButton(R.drawable.delete, palette.emojiTitleColor) {
            callbacks.onClipboardDeleteAllClick()
        }
        val back = iconButton(R.drawable.ime_ic_keyboard, palette.toolbarIconColor) {
            state.keyboardState.hideClipboard()
            requestRender()
        }
        val titleView = TextView(context).apply {
            text = title
            gravity = Gravity.CENTER
            setTextColor(palette.emojiTitleColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = panelTypeface(state.isUyghur)
        }
        // The children are added in swapped order rather than mirrored by layout direction.
        val (start, end) = if (state.isUyghur) back to deleteAll else deleteAll to back
        addView(start, LayoutParams(dpToPx(32), dpToPx(32)))
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(end, LayoutParams(dpToPx(32), dpToPx(32)))
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(spec.titleBarHeightDp))
    }

    private fun createRow(
        row: XmlClipboardRowRenderSpec,
        isUyghur: Boolean,
        palette: XmlKeyboardPalette,
        spec: XmlClipboardPanelRenderSpec,
    ): View = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(
            dpToPx(spec.itemHorizontalPaddingDp),
            dpToPx(spec.itemVerticalPaddingDp),
            dpToPx(spec.itemHorizontalPaddingDp),
            dpToPx(spec.itemVerticalPaddingDp),
        )
        background = roundedDrawable(palette.keyBackground, dpToPx(spec.itemCornerRadiusDp).toFloat())
        setOnClickListener { callbacks.onClipboardItemClick(row.item) }
        // The translate button takes its own click, so a tap on it does not commit the text.
        addView(
            ImageView(context).apply {
                setImageResource(R.drawable.translate)
                imageTintList = ColorStateList.valueOf(palette.accentColor)
                background = roundedDrawable(
                    (0x19 shl 24) or (palette.accentColor and 0x00FFFFFF),
                    dpToPx(8).toFloat(),
                )
                val padding = dpToPx(spec.itemIconPaddingDp)
                setPadding(padding, padding, padding, padding)
                setOnClickListener { callbacks.onClipboardTranslateClick(row.item) }
            },
            LayoutParams(dpToPx(spec.itemIconSizeDp), dpToPx(spec.itemIconSizeDp)),
        )
        addView(
            TextView(context).apply {
                text = row.text
                setTextColor(palette.keyTextColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.itemTextSizeSp.toFloat())
                typeface = panelTypeface(isUyghur)
                maxLines = spec.itemMaxLines
                ellipsize = TextUtils.TruncateAt.END
            },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dpToPx(spec.itemTextStartMarginDp)
            },
        )
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dpToPx(spec.itemBottomMarginDp)
        }
    }

    private fun iconButton(resId: Int, tint: Int, onClick: () -> Unit): ImageView =
        ImageView(context).apply {
            setImageResource(resId)
            imageTintList = ColorStateList.valueOf(tint)
            val padding = dpToPx(6)
            setPadding(padding, padding, padding, padding)
            setOnClickListener { onClick() }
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

    /** The spec holds the rows, so a changed history rebuilds the list. */
    private data class Signature(
        val isDarkMode: Boolean,
        val isUyghur: Boolean,
        val spec: XmlClipboardPanelRenderSpec,
    )
}
