/*
 * Supplies fixed spacing, size and font values for the agreement screen as two presets, one for
 * compact screens and one for all others. forScreen asks AppScreenLayoutProfile whether the given
 * size is compact and returns the matching preset, so no value is scaled from the screen
 * dimensions themselves.
 */
package com.talvirix.keyboard.ui.screens

/**
 * Every value is a plain Int whose name ends in its unit, Dp or Sp, so callers must apply that
 * unit when converting it for layout.
 */
data class AgreementLayoutSpec(
    val topSpacerDp: Int,
    val languageBottomPaddingDp: Int,
    val logoSizeDp: Int,
    val logoTitleGapDp: Int,
    val titleFontSizeSp: Int,
    val titleCardGapDp: Int,
    val cardHorizontalPaddingDp: Int,
    val cardVerticalPaddingDp: Int,
    val cardTextGapDp: Int,
    val cardSmallTextGapDp: Int,
    val cardButtonGapDp: Int,
    val buttonHeightDp: Int,
    val buttonGapDp: Int,
    val bottomSpacerDp: Int
) {
    companion object {
        /**
         * screenWidthDp defaults to 0, so a caller that knows only the height still gets a spec;
         * for example, a compact profile gives 42dp buttons and any other profile gives 46dp.
         */
        fun forScreen(screenHeightDp: Int, screenWidthDp: Int = 0): AgreementLayoutSpec {
            val profile = AppScreenLayoutProfile.from(screenHeightDp, screenWidthDp)
            return if (profile.isCompact) {
                AgreementLayoutSpec(
                    topSpacerDp = 16,
                    languageBottomPaddingDp = 10,
                    logoSizeDp = 44,
                    logoTitleGapDp = 8,
                    titleFontSizeSp = 16,
                    titleCardGapDp = 10,
                    cardHorizontalPaddingDp = 12,
                    cardVerticalPaddingDp = 10,
                    cardTextGapDp = 8,
                    cardSmallTextGapDp = 4,
                    cardButtonGapDp = 12,
                    buttonHeightDp = 42,
                    buttonGapDp = 8,
                    bottomSpacerDp = 16
                )
            } else {
                AgreementLayoutSpec(
                    topSpacerDp = 33,
                    languageBottomPaddingDp = 16,
                    logoSizeDp = 56,
                    logoTitleGapDp = 12,
                    titleFontSizeSp = 18,
                    titleCardGapDp = 16,
                    cardHorizontalPaddingDp = 16,
                    cardVerticalPaddingDp = 14,
                    cardTextGapDp = 10,
                    cardSmallTextGapDp = 6,
                    cardButtonGapDp = 20,
                    buttonHeightDp = 46,
                    buttonGapDp = 10,
                    bottomSpacerDp = 24
                )
            }
        }
    }
}
