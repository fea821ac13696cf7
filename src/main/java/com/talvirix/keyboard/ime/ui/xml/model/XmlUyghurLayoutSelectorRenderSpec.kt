/*
 * Builds what is needed to draw the Uyghur layout selector panel. from() gets sizes from
 * XmlLayoutSelectorPanelSpec, fitted to the viewport and available width. It then creates one
 * option spec for each of the two layout types, along with the panel and card dimensions. The
 * current layout type decides which option is marked selected.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.ime.model.UyghurLayoutType

/**
 * These default dimensions apply only when the class is built directly; from() replaces all four
 * with values from XmlLayoutSelectorPanelSpec.
 */
data class XmlUyghurLayoutSelectorRenderSpec(
    val options: List<XmlUyghurLayoutOptionRenderSpec>,
    val panelHeightDp: Int = 224,
    val cardHeightDp: Int = 202,
    val cardHorizontalMarginDp: Int = 18,
    val cardHorizontalPaddingDp: Int = 24,
) {
    companion object {
        /**
         * An option is selected only when current equals its type, so at most one option is
         * selected, and none if current matches neither.
         */
        fun from(
            current: UyghurLayoutType,
            viewport: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default,
            availableWidthDp: Float = DefaultAvailableWidthDp,
        ): XmlUyghurLayoutSelectorRenderSpec {
            // All option and card sizes below come from this single spec, so both options get the
            // same width, height, margin and key dot size.
            val layoutSpec = XmlLayoutSelectorPanelSpec.from(
                viewport = viewport,
                availableWidthDp = availableWidthDp,
            )
            // Options are listed as LAYOUT_32 then LAYOUT_26 with identical flags; padding, title
            // text size and key dot margins keep the option class defaults.
            return XmlUyghurLayoutSelectorRenderSpec(
                options = listOf(
                    XmlUyghurLayoutOptionRenderSpec(
                        type = UyghurLayoutType.LAYOUT_32,
                        title = "32 ھەرپلىك",
                        selected = current == UyghurLayoutType.LAYOUT_32,
                        alignToEnd = true,
                        centerTitle = true,
                        optionWidthDp = layoutSpec.uyghurOptionWidthDp,
                        optionHeightDp = layoutSpec.optionHeightDp,
                        optionHorizontalMarginDp = layoutSpec.optionHorizontalMarginDp,
                        keyDotWidthDp = layoutSpec.uyghurKeyDotWidthDp,
                        keyDotHeightDp = layoutSpec.uyghurKeyDotHeightDp,
                    ),
                    XmlUyghurLayoutOptionRenderSpec(
                        type = UyghurLayoutType.LAYOUT_26,
                        title = "26 ھەرپلىك",
                        selected = current == UyghurLayoutType.LAYOUT_26,
                        alignToEnd = true,
                        centerTitle = true,
                        optionWidthDp = layoutSpec.uyghurOptionWidthDp,
                        optionHeightDp = layoutSpec.optionHeightDp,
                        optionHorizontalMarginDp = layoutSpec.optionHorizontalMarginDp,
                        keyDotWidthDp = layoutSpec.uyghurKeyDotWidthDp,
                        keyDotHeightDp = layoutSpec.uyghurKeyDotHeightDp,
                    ),
                ),
                panelHeightDp = layoutSpec.panelHeightDp,
                cardHeightDp = layoutSpec.cardHeightDp,
                cardHorizontalMarginDp = layoutSpec.cardHorizontalMarginDp,
                cardHorizontalPaddingDp = layoutSpec.cardHorizontalPaddingDp,
            )
        }

        /**
         * Width in dp used when the caller passes no availableWidthDp.
         */
        private const val DefaultAvailableWidthDp = 360f
    }
}
