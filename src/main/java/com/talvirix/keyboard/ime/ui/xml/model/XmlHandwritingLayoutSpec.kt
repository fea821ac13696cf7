/*
 * Groups the panel's heights, widths, text sizes and icon size into one immutable value with
 * data-class equality and copy; it does no calculation itself.
 */
package com.talvirix.keyboard.ime.ui.xml.model

data class XmlHandwritingLayoutSpec(
    val panelHeightDp: Int,
    val controlRowHeightDp: Int,
    val punctuationWidthDp: Int,
    val placeholderTextSizeSp: Float,
    val settingsActionTextSizeSp: Float,
    val punctuationTextSizeSp: Float,
    val controlTextSizeSp: Float,
    val symbolControlTextSizeSp: Float,
    val clearButtonHeightDp: Int,
    val clearButtonTextSizeSp: Float,
    val controlIconSizeDp: Int
)
