/*
 * Derives the row and area heights in dp from a size profile's key height and margins. A row is
 * one key plus its top and bottom margins. The top area is three rows, the left column view fits
 * inside it minus its outer margins, and the whole key area is four rows. For example, a 40 dp key
 * with 4 dp margins gives a 48 dp row, a 144 dp top area, a 136 dp left column and 192 dp in all.
 */
package com.talvirix.keyboard.ime.ui.xml.model

/**
 * Высоты строк и областей клавиш в dp, вычисленные из профиля размеров.
 */
internal data class XmlKeyboardRowsMetricsSpec(
    val keyHeightDp: Float,
    val keyVerticalMarginDp: Float,
    val keyHorizontalMarginDp: Float,
    val rowHeightDp: Float,
    val topAreaHeightDp: Float,
    val leftColumnOuterVerticalMarginDp: Float,
    val leftColumnViewHeightDp: Float,
    val totalKeysAreaHeightDp: Float,
) {
    companion object {
        fun from(profile: XmlImeSizeProfile): XmlKeyboardRowsMetricsSpec {
            val rowHeightDp = profile.keyHeightDp + (2f * profile.keyVerticalMarginDp)
            val topAreaHeightDp = rowHeightDp * 3f
            val leftColumnOuterVerticalMarginDp = profile.keyVerticalMarginDp
            val leftColumnViewHeightDp = topAreaHeightDp - (2f * leftColumnOuterVerticalMarginDp)
            return XmlKeyboardRowsMetricsSpec(
                keyHeightDp = profile.keyHeightDp,
                keyVerticalMarginDp = profile.keyVerticalMarginDp,
                keyHorizontalMarginDp = profile.keyHorizontalMarginDp,
                rowHeightDp = rowHeightDp,
                topAreaHeightDp = topAreaHeightDp,
                leftColumnOuterVerticalMarginDp = leftColumnOuterVerticalMarginDp,
                leftColumnViewHeightDp = leftColumnViewHeightDp,
                totalKeysAreaHeightDp = topAreaHeightDp + rowHeightDp,
            )
        }
    }
}
