/*
 * Hosts the keyboard's secondary panel and swaps it to match XmlPanelContent. For KEYS, render
 * hides the host and may tear the panel down. For any other content it asks
 * XmlPanelHostRenderPolicy whether to rebuild. A rebuild disposes the old child, creates the
 * matching panel view or a labelled placeholder TextView, and pushes the stored viewport to it.
 * Each later render forwards state and palette to the child at index 0. updateViewport can arrive
 * before or after a panel exists, because the stored spec and width are applied again whenever a
 * child is added.
 */
package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeViewportLayoutSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette
import com.talvirix.keyboard.ime.ui.xml.model.XmlPanelContent
import com.talvirix.keyboard.ime.ui.xml.model.XmlPanelHostRenderPolicy

class XmlPanelHostView(
    context: Context,
    private val callbacks: ImeKeyboardCallbacks,
    private val requestRender: () -> Unit
) : FrameLayout(context) {
    /**
     * The content the current child was built for. It is null when no panel is built, and the
     * policy reads it when deciding whether to create or dispose.
     */
    private var activeContent: XmlPanelContent? = null
    private var viewportSpec: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default
    /**
     * Stays zero until updateViewport is called, so a child built before that gets zero width.
     */
    private var viewportWidthPx: Int = 0

    init {
        // Lets child drawing extend past this host's bounds and padding.
        clipChildren = false
        clipToPadding = false
    }

    fun updateViewport(viewportSpec: XmlImeViewportLayoutSpec, widthPx: Int) {
        this.viewportSpec = viewportSpec
        viewportWidthPx = widthPx
        // getChildAt returns null when no child exists yet, and applyViewportToChild ignores that.
        applyViewportToChild(getChildAt(0))
    }

    fun render(
        content: XmlPanelContent,
        state: ImeKeyboardRenderState,
        palette: XmlKeyboardPalette
    ) {
        if (content == XmlPanelContent.KEYS) {
            // Hiding for KEYS does not always free the panel. When the policy keeps it, the next
            // non-KEYS render can reuse the same child without rebuilding.
            if (XmlPanelHostRenderPolicy.shouldDisposeWhenHidden(activeContent)) {
                disposeChildren()
                activeContent = null
            }
            visibility = View.GONE
            return
        }

        visibility = View.VISIBLE
        setBackgroundColor(palette.keyboardBackground)

        val shouldCreateChild = XmlPanelHostRenderPolicy.shouldCreateChild(
            activeContent,
            childCount,
            content
        )
        if (shouldCreateChild) {
            activeContent = content
            // Old children are removed before the new one is added, so the new panel is the only
            // child and index 0 refers to it.
            disposeChildren()
            addView(createPanelView(content, palette))
            applyViewportToChild(getChildAt(0))
        }

        // The specific panel types are tested before TextView, so a placeholder is relabelled with
        // the current state on each pass.
        when (val child = getChildAt(0)) {
            is XmlEmojiPanelView -> child.render(state, palette)
            is XmlClipboardPanelView -> child.render(state, palette)
            is XmlUyghurLayoutSelectorView -> child.render(state, palette)
            is XmlChineseLayoutSelectorView -> child.render(state, palette)
            is XmlToolPanelView -> child.render(state, palette)
            is XmlHandwritingPanelView -> child.render(state, palette)
            is TextView -> {
                child.setTextColor(palette.keyTextColor)
                child.setBackgroundColor(palette.keyboardBackground)
                child.text = shellLabel(content, state)
            }
        }
    }

    /**
     * Also clears activeContent, so the policy check in the next render starts from no panel.
     */
    fun dispose() {
        disposeChildren()
        activeContent = null
    }

    private fun applyViewportToChild(child: View?) {
        // Handwriting takes only the spec. Placeholders and a null child get nothing.
        when (child) {
            is XmlEmojiPanelView -> child.updateViewport(viewportSpec, viewportWidthPx)
            is XmlClipboardPanelView -> child.updateViewport(viewportSpec, viewportWidthPx)
            is XmlHandwritingPanelView -> child.updateViewport(viewportSpec)
            is XmlToolPanelView -> child.updateViewport(viewportSpec, viewportWidthPx)
            is XmlUyghurLayoutSelectorView -> child.updateViewport(viewportSpec, viewportWidthPx)
            is XmlChineseLayoutSelectorView -> child.updateViewport(viewportSpec, viewportWidthPx)
            else -> Unit
        }
    }

    private fun createPanelShell(
        content: XmlPanelContent,
        palette: XmlKeyboardPalette
    ): TextView {
        return TextView(context).apply {
            gravity = Gravity.CENTER
            setTextColor(palette.keyTextColor)
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            setBackgroundColor(palette.keyboardBackground)
            // Built without state, so the label has no dark-mode suffix until the first render
            // refreshes it.
            text = shellLabel(content, null)
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                shellHeightPx(content, context)
            )
        }
    }

    private fun createPanelView(
        content: XmlPanelContent,
        palette: XmlKeyboardPalette
    ): View {
        // Content types without a dedicated view, such as HEIGHT_ADJUSTER, get the placeholder.
        // KEYS never reaches this point because render returns first.
        return when (content) {
            XmlPanelContent.EMOJI -> XmlEmojiPanelView(
                context = context,
                callbacks = callbacks,
                requestRender = requestRender
            )
            XmlPanelContent.CLIPBOARD -> XmlClipboardPanelView(
                context = context,
                callbacks = callbacks,
                requestRender = requestRender
            )
            XmlPanelContent.UYGHUR_LAYOUT_SELECTOR -> XmlUyghurLayoutSelectorView(
                context = context,
                callbacks = callbacks,
                requestRender = requestRender
            )
            XmlPanelContent.CHINESE_LAYOUT_SELECTOR -> XmlChineseLayoutSelectorView(
                context = context,
                callbacks = callbacks,
                requestRender = requestRender
            )
            XmlPanelContent.TOOL_PANEL -> XmlToolPanelView(
                context = context,
                callbacks = callbacks,
                requestRender = requestRender
            )
            XmlPanelContent.HANDWRITING -> XmlHandwritingPanelView(
                context = context,
                callbacks = callbacks,
                requestRender = requestRender
            )
            else -> createPanelShell(content, palette)
        }
    }

    private fun disposeChildren() {
        // Only the handwriting and tool panels have dispose hooks; removeAllViews simply detaches
        // the others.
        for (index in 0 until childCount) {
            when (val child = getChildAt(index)) {
                is XmlHandwritingPanelView -> child.dispose()
                is XmlToolPanelView -> child.dispose()
            }
        }
        removeAllViews()
    }

    private fun shellLabel(
        content: XmlPanelContent,
        state: ImeKeyboardRenderState?
    ): String {
        // There is no else branch, so a new XmlPanelContent value won't compile until it gets a
        // label here.
        val prefix = when (content) {
            XmlPanelContent.KEYS -> "Keys"
            XmlPanelContent.EMOJI -> "Emoji"
            XmlPanelContent.CLIPBOARD -> "Clipboard"
            XmlPanelContent.UYGHUR_LAYOUT_SELECTOR -> "Uyghur Layout"
            XmlPanelContent.CHINESE_LAYOUT_SELECTOR -> "Chinese Input"
            XmlPanelContent.TOOL_PANEL -> "Tools"
            XmlPanelContent.HANDWRITING -> "Handwriting"
            XmlPanelContent.HEIGHT_ADJUSTER -> "Keyboard Height"
        }
        // Dark mode appends a suffix, so CLIPBOARD gives "Clipboard Panel". A null state or light
        // mode returns the bare prefix.
        return if (state?.keyboardState?.isDarkMode == true) "$prefix Panel" else prefix
    }

    private fun shellHeightPx(content: XmlPanelContent, context: Context): Int {
        // Emoji and clipboard get 264 dp and the rest 224 dp; at density 2 that is 528 or 448 px,
        // truncated by dpToPx.
        return when (content) {
            XmlPanelContent.EMOJI, XmlPanelContent.CLIPBOARD -> dpToPx(context, 264f)
            else -> dpToPx(context, 224f)
        }
    }

    private fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }
}
