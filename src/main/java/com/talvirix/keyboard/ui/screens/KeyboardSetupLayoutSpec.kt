/*
 * Holds the dp and sp sizes for the keyboard setup screen. forScreen returns one of two fixed
 * sets, chosen by isCompactAuthScreen for the given height and width.
 */
package com.talvirix.keyboard.ui.screens

internal data class KeyboardSetupLayoutSpec(
    val horizontalPaddingDp: Int,
    val centerVerticalPaddingDp: Int,
    val logoSizeDp: Int,
    val logoCornerRadiusDp: Int,
    val logoInnerPaddingDp: Int,
    val logoTitleGapDp: Int,
    val titleFontSizeSp: Int,
    val titleDescGapDp: Int,
    val descriptionFontSizeSp: Int,
    val contentButtonGapDp: Int,
    val stepButtonGapDp: Int,
    val stepButtonHeightDp: Int,
    val stepButtonCornerRadiusDp: Int,
    val stepButtonHorizontalPaddingDp: Int
) {
    companion object {
        /**
         * Takes height before width and passes them to isCompactAuthScreen in that same order.
         */
        fun forScreen(screenHeightDp: Int, screenWidthDp: Int): KeyboardSetupLayoutSpec {
            return if (isCompactAuthScreen(screenHeightDp, screenWidthDp)) {
                // These are the compact values. The step button corner radius is half its 46 dp
                // height, which gives the button fully rounded ends.
                KeyboardSetupLayoutSpec(
                    horizontalPaddingDp = 16,
                    centerVerticalPaddingDp = 12,
                    logoSizeDp = 56,
                    logoCornerRadiusDp = 16,
                    logoInnerPaddingDp = 11,
                    logoTitleGapDp = 14,
                    titleFontSizeSp = 20,
                    titleDescGapDp = 6,
                    descriptionFontSizeSp = 13,
                    contentButtonGapDp = 16,
                    stepButtonGapDp = 10,
                    stepButtonHeightDp = 46,
                    stepButtonCornerRadiusDp = 23,
                    stepButtonHorizontalPaddingDp = 16
                )
            } else {
                // These are the regular values, and each one is larger than its compact
                // counterpart. For example, buttons are 52 dp tall with a 26 dp radius, and side
                // padding is 24 dp instead of 16.
                KeyboardSetupLayoutSpec(
                    horizontalPaddingDp = 24,
                    centerVerticalPaddingDp = 20,
                    logoSizeDp = 72,
                    logoCornerRadiusDp = 20,
                    logoInnerPaddingDp = 14,
                    logoTitleGapDp = 20,
                    titleFontSizeSp = 22,
                    titleDescGapDp = 8,
                    descriptionFontSizeSp = 14,
                    contentButtonGapDp = 24,
                    stepButtonGapDp = 12,
                    stepButtonHeightDp = 52,
                    stepButtonCornerRadiusDp = 26,
                    stepButtonHorizontalPaddingDp = 20
                )
            }
        }
    }
}
