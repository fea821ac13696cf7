/*
 * Turns the panel kind and viewport into the pixel height of the rows container. Emoji and
 * clipboard use the standalone height, and every other kind uses the regular panel height.
 */
package com.talvirix.keyboard.ime.ui.xml.model

object XmlRowsContainerHeightSpec {
    fun heightPxFor(
        content: XmlPanelContent,
        viewport: XmlImeViewportLayoutSpec,
        density: Float
    ): Int {
        val heightDp = when (content) {
            // Emoji and clipboard panels use the standalone panel height.
            XmlPanelContent.EMOJI,
            XmlPanelContent.CLIPBOARD -> viewport.maxStandalonePanelHeightDp
            // Because this when is used as an expression with no else branch, a new panel kind
            // will not compile until it is given a height here.
            XmlPanelContent.KEYS,
            XmlPanelContent.TOOL_PANEL,
            XmlPanelContent.UYGHUR_LAYOUT_SELECTOR,
            XmlPanelContent.CHINESE_LAYOUT_SELECTOR,
            XmlPanelContent.HANDWRITING,
            XmlPanelContent.HEIGHT_ADJUSTER -> viewport.maxPanelHeightDp
        }
        // The result is truncated toward zero and floored at 1 pixel, so zero or negative density
        // never yields a zero height. For example, 224 dp at density 2.75 gives 616.
        return (heightDp * density).toInt().coerceAtLeast(1)
    }
}
