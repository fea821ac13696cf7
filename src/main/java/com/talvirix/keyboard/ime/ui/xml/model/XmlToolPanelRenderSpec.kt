/*
 * Turns tool panel items into a flat, ready-to-draw description of the panel: each item becomes an
 * item render spec with a resolved icon kind and colors packed as ARGB ints, and the panel gets
 * one set of sizes. `fromState` reads promotion items from the render state and asks
 * `ToolPanelItems` for feature items that match the presentation mode and the Uyghur flag. Both
 * list overloads lead into the single-list `from`. That overload calls `layoutFor` once and copies
 * the chosen preset's values into every panel-level field. The preset depends on whether the
 * viewport floats and on its max panel height, and the column count depends on the available
 * width.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import androidx.compose.ui.graphics.toArgb
import com.talvirix.keyboard.ime.layout.ToolPanelItem
import com.talvirix.keyboard.ime.layout.ToolPanelItems
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState

/**
 * Every dp value is a whole-number Int and only the label text size is a Float in sp; the
 * panel-level fields repeat those of the `XmlToolPanelLayoutSpec` returned by `layoutFor`, so both
 * types must change together.
 */
data class XmlToolPanelRenderSpec(
    val items: List<XmlToolPanelItemRenderSpec>,
    val columnCount: Int,
    val panelHeightDp: Int,
    val outerHorizontalPaddingDp: Int,
    val outerVerticalPaddingDp: Int,
    val cardHorizontalPaddingDp: Int,
    val cardVerticalPaddingDp: Int,
    val darkModeRowHeightDp: Int,
    val dividerVerticalMarginDp: Int,
    val rowGapDp: Int,
    val iconContainerSizeDp: Int,
    val resourceIconSizeDp: Int,
    val materialIconSizeDp: Int,
    val labelTopMarginDp: Int,
    val labelTextSizeSp: Float
) {
    companion object {
        /**
         * At 360 dp the width is at least 320, so callers that omit the width always get four
         * columns.
         */
        private const val DefaultAvailableWidthDp = 360f

        /**
         * Promotion items come first in the resulting list, followed by feature items; nothing is
         * deduplicated, so an id found in both lists yields two entries.
         */
        fun from(
            promotionItems: List<ToolPanelItem>,
            featureItems: List<ToolPanelItem>,
            viewport: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default,
            availableWidthDp: Float = DefaultAvailableWidthDp
        ): XmlToolPanelRenderSpec = from(promotionItems + featureItems, viewport, availableWidthDp)

        /**
         * Feature items are rebuilt on every call from `presentationMode` and `isUyghur`, so the
         * result follows the state passed in, with nothing cached between calls.
         */
        fun fromState(
            state: ImeKeyboardRenderState,
            viewport: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default,
            availableWidthDp: Float = DefaultAvailableWidthDp
        ): XmlToolPanelRenderSpec {
            return from(
                promotionItems = state.toolPanelPromotionItems,
                featureItems = ToolPanelItems.featureItemsFor(
                    presentationMode = state.keyboardState.presentationMode,
                    isUyghur = state.isUyghur
                ),
                viewport = viewport,
                availableWidthDp = availableWidthDp
            )
        }

        /**
         * Item order is kept exactly as given, and an empty list still yields a fully sized panel
         * with no items; the layout is computed once and used for the whole panel.
         */
        fun from(
            items: List<ToolPanelItem>,
            viewport: XmlImeViewportLayoutSpec = XmlImeViewportLayoutSpec.Default,
            availableWidthDp: Float = DefaultAvailableWidthDp
        ): XmlToolPanelRenderSpec {
            val layout = layoutFor(
                viewport = viewport,
                availableWidthDp = availableWidthDp
            )
            return XmlToolPanelRenderSpec(
                items = items.map { item ->
                    XmlToolPanelItemRenderSpec(
                        id = item.id,
                        labelResId = item.labelResId,
                        label = item.label,
                        iconResId = item.iconResId,
                        iconUrl = item.iconUrl,
                        iconKind = resolveIconKind(item),
                        iconTintColor = item.iconColor.toArgb(),
                        backgroundColor = item.backgroundColor.toArgb(),
                        item = item
                    )
                },
                columnCount = layout.columnCount,
                panelHeightDp = layout.panelHeightDp,
                outerHorizontalPaddingDp = layout.outerHorizontalPaddingDp,
                outerVerticalPaddingDp = layout.outerVerticalPaddingDp,
                cardHorizontalPaddingDp = layout.cardHorizontalPaddingDp,
                cardVerticalPaddingDp = layout.cardVerticalPaddingDp,
                darkModeRowHeightDp = layout.darkModeRowHeightDp,
                dividerVerticalMarginDp = layout.dividerVerticalMarginDp,
                rowGapDp = layout.rowGapDp,
                iconContainerSizeDp = layout.iconContainerSizeDp,
                resourceIconSizeDp = layout.resourceIconSizeDp,
                materialIconSizeDp = layout.materialIconSizeDp,
                labelTopMarginDp = layout.labelTopMarginDp,
                labelTextSizeSp = layout.labelTextSizeSp
            )
        }

        /**
         * Width picks only the column count and the viewport picks the preset; for example, a
         * width of 319.5 gives 3 columns, while 320 or any larger width gives 4, and the width
         * never changes any other size.
         */
        fun layoutFor(
            viewport: XmlImeViewportLayoutSpec,
            availableWidthDp: Float
        ): XmlToolPanelLayoutSpec {
            // Narrow panels fit only three columns.
            val columnCount = if (availableWidthDp < 320f) 3 else 4
            // Branches are tested in order, so a floating viewport always gets the 180 dp preset,
            // whatever its `maxPanelHeightDp` is.
            return when {
                viewport.isFloating -> {
                    XmlToolPanelLayoutSpec(
                        columnCount = columnCount,
                        panelHeightDp = 180,
                        outerHorizontalPaddingDp = 8,
                        outerVerticalPaddingDp = 4,
                        cardHorizontalPaddingDp = 10,
                        cardVerticalPaddingDp = 6,
                        darkModeRowHeightDp = 24,
                        dividerVerticalMarginDp = 4,
                        rowGapDp = 6,
                        iconContainerSizeDp = 28,
                        resourceIconSizeDp = 24,
                        materialIconSizeDp = 18,
                        labelTopMarginDp = 2,
                        labelTextSizeSp = 9.5f
                    )
                }
                // The match is on exact equality, so only a max height of exactly 160 selects this
                // compact preset; for example, 170 does not.
                viewport.maxPanelHeightDp == 160 -> {
                    XmlToolPanelLayoutSpec(
                        columnCount = columnCount,
                        panelHeightDp = 160,
                        outerHorizontalPaddingDp = 10,
                        outerVerticalPaddingDp = 6,
                        cardHorizontalPaddingDp = 12,
                        cardVerticalPaddingDp = 8,
                        darkModeRowHeightDp = 26,
                        dividerVerticalMarginDp = 6,
                        rowGapDp = 8,
                        iconContainerSizeDp = 32,
                        resourceIconSizeDp = 28,
                        materialIconSizeDp = 20,
                        labelTopMarginDp = 3,
                        labelTextSizeSp = 10f
                    )
                }
                // Same as above: only exactly 192 picks this middle preset, with slightly larger
                // padding, icons and text than the 160 one.
                viewport.maxPanelHeightDp == 192 -> {
                    XmlToolPanelLayoutSpec(
                        columnCount = columnCount,
                        panelHeightDp = 192,
                        outerHorizontalPaddingDp = 10,
                        outerVerticalPaddingDp = 7,
                        cardHorizontalPaddingDp = 12,
                        cardVerticalPaddingDp = 9,
                        darkModeRowHeightDp = 27,
                        dividerVerticalMarginDp = 7,
                        rowGapDp = 10,
                        iconContainerSizeDp = 34,
                        resourceIconSizeDp = 30,
                        materialIconSizeDp = 21,
                        labelTopMarginDp = 4,
                        labelTextSizeSp = 10.5f
                    )
                }
                else -> {
                    // Any other max height, such as 170, 240 or 100, falls through to this largest
                    // preset with a fixed 224 dp panel.
                    XmlToolPanelLayoutSpec(
                        columnCount = columnCount,
                        panelHeightDp = 224,
                        outerHorizontalPaddingDp = 12,
                        outerVerticalPaddingDp = 8,
                        cardHorizontalPaddingDp = 14,
                        cardVerticalPaddingDp = 10,
                        darkModeRowHeightDp = 28,
                        dividerVerticalMarginDp = 8,
                        rowGapDp = 12,
                        iconContainerSizeDp = 36,
                        resourceIconSizeDp = 32,
                        materialIconSizeDp = 22,
                        labelTopMarginDp = 4,
                        labelTextSizeSp = 11f
                    )
                }
            }
        }

        // Remote icons take precedence over bundled ones; built-in items fall back by id.
        private fun resolveIconKind(item: ToolPanelItem): XmlToolPanelIconKind {
            // Checks run top to bottom: an item with both a URL and a resource id is treated as
            // NETWORK, and an item with id "clipboard" that also has a resource id is treated as
            // RESOURCE; the id is only looked at when both icon fields are null.
            return when {
                item.iconUrl != null -> XmlToolPanelIconKind.NETWORK
                item.iconResId != null -> XmlToolPanelIconKind.RESOURCE
                // The id comparisons are exact and case-sensitive, so an item with id "Clipboard"
                // and no icon fields ends up as APPS.
                item.id == "clipboard" -> XmlToolPanelIconKind.CLIPBOARD
                item.id == "translate" -> XmlToolPanelIconKind.TRANSLATE
                item.id == "more" -> XmlToolPanelIconKind.MORE
                else -> XmlToolPanelIconKind.APPS
            }
        }
    }
}
