/*
 * Fixed dp sizes for the numeric keyboard, all built from the 48dp key height and the 4dp vertical
 * margin.
 */
package com.talvirix.keyboard.ime.ui.xml.model

object XmlNumericKeyboardMetrics {
    const val keyHeightDp: Float = 48f
    const val keyVerticalMarginDp: Float = 4f
    /**
     * Each row is 48 + 4*2 = 56dp, which makes the top area 168dp and the total 224dp.
     */
    const val rowHeightDp: Float = keyHeightDp + keyVerticalMarginDp * 2
    // Three rows of keys above the bottom row
    const val topAreaHeightDp: Float = rowHeightDp * 3
    const val leftColumnOuterVerticalMarginDp: Float = keyVerticalMarginDp
    /**
     * The left column keeps one margin of inset above and below, so its view is 168 - 8 = 160dp.
     */
    const val leftColumnViewHeightDp: Float = topAreaHeightDp - leftColumnOuterVerticalMarginDp * 2
    const val leftColumnClipsOverflow: Boolean = true
    const val totalKeysAreaHeightDp: Float = topAreaHeightDp + rowHeightDp
}
