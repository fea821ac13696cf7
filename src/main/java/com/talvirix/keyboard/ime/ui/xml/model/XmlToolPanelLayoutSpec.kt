/*
 * Plain immutable bundle of tool panel sizing values: a column count, then heights, paddings,
 * margins, gaps and icon sizes in dp, and a label text size in sp.
 */
package com.talvirix.keyboard.ime.ui.xml.model

data class XmlToolPanelLayoutSpec(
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
    val labelTextSizeSp: Float,
)
