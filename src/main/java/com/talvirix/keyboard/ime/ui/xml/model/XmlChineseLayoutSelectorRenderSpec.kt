/*
 * Builds the render description for a Chinese input-mode picker, with one option per mode and the
 * current mode marked. from() asks XmlLayoutSelectorPanelSpec for every dimension, based on the
 * viewport and the available width. It then copies those numbers into the option specs and into
 * the card and panel fields. The result is plain immutable data with no shared state, and from()
 * needs no setup or call order.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.ime.model.ChineseInputMode

/**
 * The size defaults here (224, 202, 18, 24) apply only when the class is constructed directly,
 * because from() always supplies all four from the panel spec.
 */
data class XmlChineseLayoutSelectorRenderSpec(
    val options: List<XmlChineseLayoutOptionRenderSpec>,
    val panelHeightDp: Int = 224,
    val cardHeightDp: Int = 202,
    val cardHorizontalMarginDp: Int = 18,
    val cardHorizontalPaddingDp: Int = 24,
) {
    companion object {
        /**
         * This width is used when a caller passes none to from(). It is a Float because it goes
         * straight to the panel spec's availableWidthDp.
         */
        private const val DefaultAvailableWidthDp = 360f

        /**
         * Only current affects selection. The viewport and width affect sizes only, and the
         * viewport falls back to XmlImeViewportLayoutSpec.Default.
         */
        fun from(
            current: ChineseInputMode,
            viewport: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default,
            availableWidthDp: Float = DefaultAvailableWidthDp,
        ): XmlChineseLayoutSelectorRenderSpec {
            // Both option specs and the card fields read from this single panel spec, so the two
            // options always get identical dimensions for any given viewport and width.
            val panel = XmlLayoutSelectorPanelSpec.from(
                viewport = viewport,
                availableWidthDp = availableWidthDp,
            )
            // Always two options in a fixed order, pinyin then handwriting. At most one is
            // selected, both center their titles, and both take the same size values from the panel.
            return XmlChineseLayoutSelectorRenderSpec(
                options = listOf(
                    XmlChineseLayoutOptionRenderSpec(
                        mode = ChineseInputMode.PINYIN,
                        title = "拼音",
                        icon = XmlChineseLayoutIcon.KEYBOARD,
                        selected = current == ChineseInputMode.PINYIN,
                        centerTitle = true,
                        optionWidthDp = panel.chineseOptionWidthDp,
                        optionHeightDp = panel.optionHeightDp,
                        optionHorizontalMarginDp = panel.optionHorizontalMarginDp,
                        iconSizeDp = panel.chineseIconSizeDp,
                        titleTextSizeSp = panel.chineseTitleTextSizeSp,
                    ),
                    XmlChineseLayoutOptionRenderSpec(
                        mode = ChineseInputMode.HANDWRITING,
                        title = "手写",
                        icon = XmlChineseLayoutIcon.EDIT,
                        selected = current == ChineseInputMode.HANDWRITING,
                        centerTitle = true,
                        optionWidthDp = panel.chineseOptionWidthDp,
                        optionHeightDp = panel.optionHeightDp,
                        optionHorizontalMarginDp = panel.optionHorizontalMarginDp,
                        iconSizeDp = panel.chineseIconSizeDp,
                        titleTextSizeSp = panel.chineseTitleTextSizeSp,
                    ),
                ),
                panelHeightDp = panel.panelHeightDp,
                cardHeightDp = panel.cardHeightDp,
                cardHorizontalMarginDp = panel.cardHorizontalMarginDp,
                cardHorizontalPaddingDp = panel.cardHorizontalPaddingDp,
            )
        }
    }
}
