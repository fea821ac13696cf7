/*
 * Works out every dimension of the emoji panel from the available width and panel height, both in
 * dp. forPanel first clamps the height, then sorts width and height into a few size bands. Each
 * dimension comes from a small fixed table keyed by those bands. Height bands are checked first,
 * so a short panel gets small values even when it is wide. The result is an immutable snapshot
 * holding the clamped height and all derived sizes.
 */
package com.talvirix.keyboard.ime.ui.xml.model

/**
 * XML 表情面板的尺寸快照。
 */
internal data class XmlEmojiPanelMetrics(
    val panelHeightDp: Int,
    val titleBarHeightDp: Int,
    val bottomBarHeightDp: Int,
    val gridPaddingDp: Int,
    val columnCount: Int,
    val cellSizeDp: Int,
    val rowHeightDp: Int,
    val emojiTextSizeSp: Int,
    val categoryTabSizeDp: Int,
    val backspaceButtonSizeDp: Int,
    val backspaceIconPaddingDp: Int,
    val sendButtonWidthDp: Int,
    val sendButtonHeightDp: Int,
    val sendButtonHorizontalPaddingDp: Int
) {
    companion object {
        /** 默认面板高度，同时也是面板高度的上限。 */
        const val DefaultPanelHeightDp = 264
        private const val MinPanelHeightDp = 160

        /** 按可用宽度与面板高度计算各项尺寸，高度先限制在 [MinPanelHeightDp] 与 [DefaultPanelHeightDp] 之间。 */
        fun forPanel(availableWidthDp: Int, panelHeightDp: Int): XmlEmojiPanelMetrics {
            // Heights outside 160..264 are pulled in: 300 becomes 264 and 100 becomes 160. This
            // means the smallest band, compactHeight (at most 180), covers 160..180.
            val heightDp = panelHeightDp.coerceIn(MinPanelHeightDp, DefaultPanelHeightDp)
            // Zero or negative widths are treated as 1, which puts them in the narrowest width
            // bands.
            val widthDp = availableWidthDp.coerceAtLeast(1)
            // Width below 320 is compact and below 260 very narrow; height below 240 is low, at
            // most 220 very low, and at most 180 compact.
            val compactWidth = widthDp < 320
            val veryNarrowWidth = widthDp < 260
            val lowHeight = heightDp < 240
            val veryLowHeight = heightDp <= 220
            val compactHeight = heightDp <= 180

            // Branch order matters because compactHeight wins over any width. For example, width
            // 300 with height 230 hits compactWidth and lowHeight, giving 34.
            val cellSize = when {
                compactHeight -> 30
                veryNarrowWidth || veryLowHeight -> 32
                compactWidth || lowHeight -> 34
                else -> 36
            }
            val titleBarHeight = when {
                compactHeight -> 46
                heightDp <= 208 -> 50
                else -> 56
            }
            val sendButtonWidth = when {
                compactHeight -> 52
                veryNarrowWidth -> 56
                compactWidth -> 64
                else -> 72
            }
            val bottomBarHeight = when {
                compactHeight -> 40
                lowHeight -> 44
                else -> 48
            }
            val gridPadding = when {
                compactHeight -> 2
                lowHeight -> 3
                else -> 4
            }
            // Column count depends only on width: 250 dp gives 6, 300 gives 7, and 400 gives 8.
            val columnCount = when {
                veryNarrowWidth -> 6
                compactWidth -> 7
                else -> 8
            }
            val rowHeight = cellSize + 2
            // Text size follows the chosen cell size, so a 36 cell falls to else and gets 24.
            val emojiTextSize = when (cellSize) {
                30 -> 20
                32 -> 22
                34 -> 23
                else -> 24
            }
            // The largest possible cell size, 36, is also the cap, so tabs match the cell size.
            val categoryTabSize = cellSize.coerceAtMost(36)
            val backspaceButtonSize = when {
                compactHeight -> 36
                compactWidth || lowHeight -> 40
                else -> 44
            }
            val backspaceIconPadding = when {
                compactHeight -> 7
                compactWidth || lowHeight -> 8
                else -> 9
            }
            val sendButtonHeight = when {
                compactHeight -> 32
                lowHeight -> 34
                else -> 36
            }
            // Horizontal padding depends only on the width band and ignores height.
            val sendButtonHorizontalPadding = if (compactWidth) 8 else 12

            return XmlEmojiPanelMetrics(
                panelHeightDp = heightDp,
                titleBarHeightDp = titleBarHeight,
                bottomBarHeightDp = bottomBarHeight,
                gridPaddingDp = gridPadding,
                columnCount = columnCount,
                cellSizeDp = cellSize,
                rowHeightDp = rowHeight,
                emojiTextSizeSp = emojiTextSize,
                categoryTabSizeDp = categoryTabSize,
                backspaceButtonSizeDp = backspaceButtonSize,
                backspaceIconPaddingDp = backspaceIconPadding,
                sendButtonWidthDp = sendButtonWidth,
                sendButtonHeightDp = sendButtonHeight,
                sendButtonHorizontalPaddingDp = sendButtonHorizontalPadding
            )
        }
    }
}
