/*
 * Supplies fixed dp and sp sizes for a translation screen, picking one of two hard-coded sets by
 * screen size. forScreen asks AppScreenLayoutProfile to classify the height and width, then
 * returns the compact or regular instance of this immutable data class. Callers read the fields
 * they need from it.
 */
package com.talvirix.keyboard.ui.screens

/**
 * Only speechTextFontSizeSp is in sp and the rest are dp. cameraOffsetYDp is negative in both sets
 * (-14 compact, -20 regular).
 */
data class TranslateLayoutSpec(
    val topBarPaddingDp: Int,
    val topBarHeightDp: Int,
    val historySlotWidthDp: Int,
    val historyIconSizeDp: Int,
    val languageSwitchWidthDp: Int,
    val languageSwitchHeightDp: Int,
    val inputHeightDp: Int,
    val inputPaddingDp: Int,
    val historyItemGapDp: Int,
    val bottomBarHeightDp: Int,
    val bottomBarPaddingDp: Int,
    val speechTouchSizeDp: Int,
    val speechIconSizeDp: Int,
    val speechTextFontSizeSp: Int,
    val speechSideMaxWidthDp: Int,
    val speechTextGapDp: Int,
    val cameraOffsetYDp: Int,
    val cameraSizeDp: Int,
) {
    companion object {
        /**
         * screenWidthDp defaults to 0, so a caller giving only a height passes 0 on to
         * AppScreenLayoutProfile.from.
         */
        fun forScreen(
            screenHeightDp: Int,
            screenWidthDp: Int = 0,
        ): TranslateLayoutSpec {
            val profile = AppScreenLayoutProfile.from(screenHeightDp, screenWidthDp)
            // The isCompact flag alone picks the branch, and no sizes are interpolated between the
            // two sets.
            return if (profile.isCompact) {
                // The compact set shrinks most sizes, for example inputHeightDp 104 instead of 120
                // and speechTouchSizeDp 42 instead of 48. historySlotWidthDp stays 22 in both
                // sets.
                TranslateLayoutSpec(
                    topBarPaddingDp = 10,
                    topBarHeightDp = 36,
                    historySlotWidthDp = 22,
                    historyIconSizeDp = 20,
                    languageSwitchWidthDp = 72,
                    languageSwitchHeightDp = 36,
                    inputHeightDp = 104,
                    inputPaddingDp = 12,
                    historyItemGapDp = 12,
                    bottomBarHeightDp = 56,
                    bottomBarPaddingDp = 6,
                    speechTouchSizeDp = 42,
                    speechIconSizeDp = 24,
                    speechTextFontSizeSp = 12,
                    speechSideMaxWidthDp = 128,
                    speechTextGapDp = 4,
                    cameraOffsetYDp = -14,
                    cameraSizeDp = 64,
                )
            } else {
                // The regular set is used whenever the profile is not compact.
                TranslateLayoutSpec(
                    topBarPaddingDp = 12,
                    topBarHeightDp = 40,
                    historySlotWidthDp = 22,
                    historyIconSizeDp = 22,
                    languageSwitchWidthDp = 80,
                    languageSwitchHeightDp = 40,
                    inputHeightDp = 120,
                    inputPaddingDp = 16,
                    historyItemGapDp = 16,
                    bottomBarHeightDp = 60,
                    bottomBarPaddingDp = 8,
                    speechTouchSizeDp = 48,
                    speechIconSizeDp = 28,
                    speechTextFontSizeSp = 14,
                    speechSideMaxWidthDp = 150,
                    speechTextGapDp = 8,
                    cameraOffsetYDp = -20,
                    cameraSizeDp = 78,
                )
            }
        }
    }
}
