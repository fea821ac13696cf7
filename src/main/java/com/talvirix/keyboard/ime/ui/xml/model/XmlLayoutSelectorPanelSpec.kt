/*
 * Picks the dp and sp sizes for the layout selector panel, which holds a card with Chinese and
 * Uyghur option tiles, from the viewport spec and the available width. A floating viewport returns
 * early with one fixed set of sizes, and only width changes them. Otherwise the panel height is
 * taken from viewport.maxPanelHeightDp, and card, option and text sizes depend on whether that
 * height is exactly 160, 192 or something else.
 */
package com.talvirix.keyboard.ime.ui.xml.model

data class XmlLayoutSelectorPanelSpec(
    val panelHeightDp: Int,
    val cardHeightDp: Int,
    val cardHorizontalMarginDp: Int,
    val cardHorizontalPaddingDp: Int,
    val optionHeightDp: Int,
    val optionHorizontalMarginDp: Int,
    val chineseOptionWidthDp: Int,
    val chineseIconSizeDp: Int,
    val chineseTitleTextSizeSp: Float,
    val uyghurOptionWidthDp: Int,
    val uyghurKeyDotWidthDp: Int,
    val uyghurKeyDotHeightDp: Int
) {
    companion object {
        fun from(
            viewport: XmlImeViewportLayoutSpec,
            availableWidthDp: Float
        ): XmlLayoutSelectorPanelSpec {
            // Widths under 320dp count as compact; for example 300f gives compact = true, so a
            // docked Chinese option is 84 wide instead of 100.
            val compact = availableWidthDp < 320f
            // In the floating case the panel height is fixed at 180 and maxPanelHeightDp is
            // ignored.
            if (viewport.isFloating) {
                return XmlLayoutSelectorPanelSpec(
                    panelHeightDp = 180,
                    cardHeightDp = 160,
                    cardHorizontalMarginDp = if (compact) 10 else 14,
                    cardHorizontalPaddingDp = if (compact) 10 else 16,
                    optionHeightDp = 72,
                    optionHorizontalMarginDp = if (compact) 5 else 6,
                    chineseOptionWidthDp = if (compact) 76 else 84,
                    chineseIconSizeDp = 28,
                    chineseTitleTextSizeSp = 12f,
                    uyghurOptionWidthDp = if (compact) 68 else 74,
                    uyghurKeyDotWidthDp = 6,
                    uyghurKeyDotHeightDp = 5
                )
            }

            // These are exact equality checks, so only heights of exactly 160 or 192 pick the
            // smaller cards; any other height, such as 176, gets the 202dp card.
            val compactHeight = viewport.maxPanelHeightDp == 160
            val comfortableHeight = viewport.maxPanelHeightDp == 192
            return XmlLayoutSelectorPanelSpec(
                panelHeightDp = viewport.maxPanelHeightDp,
                cardHeightDp = when {
                    compactHeight -> 144
                    comfortableHeight -> 174
                    else -> 202
                },
                cardHorizontalMarginDp = if (compact) 12 else 18,
                cardHorizontalPaddingDp = if (compact) 12 else 24,
                optionHeightDp = if (compactHeight) 84 else 91,
                optionHorizontalMarginDp = if (compact) 6 else 8,
                chineseOptionWidthDp = if (compact) 84 else 100,
                chineseIconSizeDp = if (compact || compactHeight) 32 else 36,
                chineseTitleTextSizeSp = if (compactHeight) 13f else 14f,
                uyghurOptionWidthDp = if (compact) 78 else 85,
                uyghurKeyDotWidthDp = if (compact) 7 else 8,
                uyghurKeyDotHeightDp = if (compactHeight) 5 else 6
            )
        }
    }
}
