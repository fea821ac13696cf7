/*
 * Holds the photo preview screen's paddings and its bottom bar and primary button sizes. forScreen
 * picks one of two constant sets, depending on shouldUseCompactMediaLayout for the given height
 * and width.
 */
package com.talvirix.keyboard.ui.screens

internal data class PhotoPreviewLayoutSpec(
    val topHorizontalPaddingDp: Int,
    val bottomBarHeightDp: Int,
    val bottomHorizontalPaddingDp: Int,
    val primaryButtonHeightDp: Int,
    val primaryButtonWidthFraction: Float,
    val primaryButtonCornerRadiusDp: Int,
    val primaryButtonFontSizeSp: Int,
) {
    companion object {
        fun forScreen(screenHeightDp: Int, screenWidthDp: Int): PhotoPreviewLayoutSpec {
            // The compact set has a shorter bar and button and smaller paddings and corners, but a
            // wider button fraction, 0.68 against 0.60.
            return if (shouldUseCompactMediaLayout(screenHeightDp, screenWidthDp)) {
                PhotoPreviewLayoutSpec(
                    topHorizontalPaddingDp = 8,
                    bottomBarHeightDp = 72,
                    bottomHorizontalPaddingDp = 12,
                    primaryButtonHeightDp = 42,
                    primaryButtonWidthFraction = 0.68f,
                    primaryButtonCornerRadiusDp = 10,
                    primaryButtonFontSizeSp = 12,
                )
            } else {
                // primaryButtonWidthFraction is a fraction, not dp, and the font size is 12 sp in
                // both sets.
                PhotoPreviewLayoutSpec(
                    topHorizontalPaddingDp = 10,
                    bottomBarHeightDp = 100,
                    bottomHorizontalPaddingDp = 16,
                    primaryButtonHeightDp = 46,
                    primaryButtonWidthFraction = 0.60f,
                    primaryButtonCornerRadiusDp = 12,
                    primaryButtonFontSizeSp = 12,
                )
            }
        }
    }
}
