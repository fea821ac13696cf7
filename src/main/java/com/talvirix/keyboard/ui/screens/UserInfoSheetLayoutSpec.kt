/*
 * Picks one of two hard-coded size presets for the user info sheet from the screen's height and
 * width in dp. The only branching logic is delegated to shouldUseCompactMediaLayout, and this file
 * just maps its Boolean answer to a full set of paddings, heights, corner radii and font sizes.
 * Because the result is a data class of plain Ints, two calls with the same screen size produce
 * equal specs.
 */
package com.talvirix.keyboard.ui.screens

/**
 * Sizing values for the user info sheet, with a tighter variant for compact screens.
 */
data class UserInfoSheetLayoutSpec(
    val contentHorizontalPaddingDp: Int,
    val contentTopPaddingDp: Int,
    val contentBottomPaddingDp: Int,
    val titleFontSizeSp: Int,
    val titleBottomPaddingDp: Int,
    val inputHeightDp: Int,
    val inputHorizontalPaddingDp: Int,
    val inputCornerRadiusDp: Int,
    val inputFontSizeSp: Int,
    val clearButtonTouchSizeDp: Int,
    val clearIconSizeDp: Int,
    val controlGapDp: Int,
    val buttonHeightDp: Int,
    val buttonCornerRadiusDp: Int,
    val buttonTextFontSizeSp: Int,
) {
    companion object {
        fun forScreen(
            screenHeightDp: Int,
            screenWidthDp: Int,
        ): UserInfoSheetLayoutSpec {
            val compact = shouldUseCompactMediaLayout(
                screenHeightDp = screenHeightDp,
                screenWidthDp = screenWidthDp,
            )
            // No threshold lives here, so whatever screen sizes shouldUseCompactMediaLayout treats
            // as compact get the smaller preset.
            return if (compact) {
                // The compact preset shrinks spacing and control heights: bottom padding drops
                // from 48 to 24 and input height from 56 to 48. Corner radii, input font, clear
                // button size and clear icon size match the default.
                UserInfoSheetLayoutSpec(
                    contentHorizontalPaddingDp = 14,
                    contentTopPaddingDp = 12,
                    contentBottomPaddingDp = 24,
                    titleFontSizeSp = 16,
                    titleBottomPaddingDp = 12,
                    inputHeightDp = 48,
                    inputHorizontalPaddingDp = 12,
                    inputCornerRadiusDp = 8,
                    inputFontSizeSp = 14,
                    clearButtonTouchSizeDp = 24,
                    clearIconSizeDp = 16,
                    controlGapDp = 12,
                    buttonHeightDp = 44,
                    buttonCornerRadiusDp = 8,
                    buttonTextFontSizeSp = 15,
                )
            } else {
                // The default preset, used whenever the compact check returns false.
                UserInfoSheetLayoutSpec(
                    contentHorizontalPaddingDp = 16,
                    contentTopPaddingDp = 16,
                    contentBottomPaddingDp = 48,
                    titleFontSizeSp = 18,
                    titleBottomPaddingDp = 16,
                    inputHeightDp = 56,
                    inputHorizontalPaddingDp = 16,
                    inputCornerRadiusDp = 8,
                    inputFontSizeSp = 14,
                    clearButtonTouchSizeDp = 24,
                    clearIconSizeDp = 16,
                    controlGapDp = 16,
                    buttonHeightDp = 48,
                    buttonCornerRadiusDp = 8,
                    buttonTextFontSizeSp = 16,
                )
            }
        }
    }
}
