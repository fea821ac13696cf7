/*
 * Turns stored clipboard entries into a render spec for the clipboard panel: one row per entry,
 * plus a set of dimensions. forPanel() clamps the requested height and sorts it into nested size
 * tiers. It also flags narrow widths, then picks each dimension from a small table keyed on those
 * flags. from() is a shortcut that uses a 360dp width and the default 264dp height.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.data.database.entity.ClipboardItemEntity

data class XmlClipboardPanelRenderSpec(
    val rows: List<XmlClipboardRowRenderSpec>,
    val panelHeightDp: Int,
    val titleBarHeightDp: Int,
    val listHorizontalPaddingDp: Int,
    val listVerticalPaddingDp: Int,
    val itemHorizontalPaddingDp: Int,
    val itemVerticalPaddingDp: Int,
    val itemBottomMarginDp: Int,
    val itemCornerRadiusDp: Int,
    val itemIconSizeDp: Int,
    val itemIconPaddingDp: Int,
    val itemTextStartMarginDp: Int,
    val itemTextSizeSp: Int,
    val emptyTextSizeSp: Int,
    val itemMaxLines: Int,
) {
    /**
     * This is computed once at construction from rows. A copy() with new rows goes through the
     * constructor, so it recomputes the value.
     */
    val isEmpty: Boolean = rows.isEmpty()

    companion object {
        // This also serves as the upper clamp, so any requested height above 264 shrinks to 264.
        private const val DefaultPanelHeightDp = 264
        // Lower clamp: a request of 120 becomes 160, which lands in the tiny tier.
        private const val MinPanelHeightDp = 160

        // At width 360 and height 264, none of the tier or width flags hold, so every value takes
        // its last branch, for example a 40dp title bar, 32dp icons and 3 lines.
        fun from(items: List<ClipboardItemEntity>): XmlClipboardPanelRenderSpec {
            return forPanel(
                items = items,
                availableWidthDp = 360,
                panelHeightDp = DefaultPanelHeightDp,
            )
        }

        fun forPanel(
            items: List<ClipboardItemEntity>,
            availableWidthDp: Int,
            panelHeightDp: Int,
        ): XmlClipboardPanelRenderSpec {
            val resolvedHeightDp = panelHeightDp.coerceIn(MinPanelHeightDp, DefaultPanelHeightDp)
            // Narrowness is judged separately from height and only changes paddings, margins and
            // icon size.
            val tight = availableWidthDp < 300
            // The tiers nest, tiny (≤180) inside compact (≤220) inside short (<240), so each when
            // checks the smallest tier first.
            val shortPanel = resolvedHeightDp < 240
            val compactPanel = resolvedHeightDp <= 220
            val tinyPanel = resolvedHeightDp <= 180
            // Rows keep the input order and any duplicates. Each row copies the id and text and
            // also holds the whole entity.
            val rows = items.map { item ->
                XmlClipboardRowRenderSpec(
                    id = item.id,
                    text = item.text,
                    item = item,
                )
            }
            return XmlClipboardPanelRenderSpec(
                rows = rows,
                panelHeightDp = resolvedHeightDp,
                titleBarHeightDp = when {
                    tinyPanel -> 34
                    // Heights from 181 to 208 get 36. For example, 200 is short and compact but
                    // not tiny, so it gets 36.
                    resolvedHeightDp <= 208 -> 36
                    else -> 40
                },
                listHorizontalPaddingDp = if (tight) 10 else 12,
                listVerticalPaddingDp = when {
                    tinyPanel -> 3
                    shortPanel -> 4
                    else -> 6
                },
                itemHorizontalPaddingDp = if (tight) 10 else 12,
                itemVerticalPaddingDp = when {
                    tinyPanel -> 6
                    compactPanel -> 7
                    shortPanel -> 8
                    else -> 10
                },
                itemBottomMarginDp = when {
                    tinyPanel -> 4
                    shortPanel -> 6
                    else -> 8
                },
                itemCornerRadiusDp = if (shortPanel) 10 else 12,
                itemIconSizeDp = when {
                    tinyPanel -> 26
                    // Either flag is enough. A 260dp panel that is 280dp wide is not short but is
                    // tight, so it still gets 28.
                    shortPanel || tight -> 28
                    else -> 32
                },
                itemIconPaddingDp = if (shortPanel || tight) 6 else 7,
                itemTextStartMarginDp = if (tight) 8 else 10,
                itemTextSizeSp = when {
                    tinyPanel -> 12
                    compactPanel -> 13
                    else -> 14
                },
                emptyTextSizeSp = when {
                    tinyPanel -> 12
                    compactPanel -> 13
                    else -> 14
                },
                itemMaxLines = when {
                    // A 200dp panel is short but not tiny, so it shows 2 lines per item.
                    tinyPanel -> 1
                    shortPanel -> 2
                    else -> 3
                },
            )
        }
    }
}
