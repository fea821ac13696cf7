/*
 * Picks a fixed set of home-screen header dimensions from the screen size. forScreen builds an
 * AppScreenLayoutProfile from the height and width, then maps its sizeClass to one of three preset
 * builders. Each builder returns a new spec. All three presets set alignBackgroundToTop to true.
 */
package com.talvirix.keyboard.ui.screens

data class HomeHeaderLayoutSpec(
    val headerHeightDp: Int,
    val horizontalPaddingDp: Int,
    val titleFontSizeSp: Int,
    val titleToTranslateGapDp: Int,
    val translateEntryHeightDp: Int,
    val translateIconSizeDp: Int,
    val languageSwitchWidthDp: Int,
    val languageSwitchHeightDp: Int,
    val alignBackgroundToTop: Boolean,
) {
    companion object {
        /**
         * screenWidthDp defaults to 0 when callers pass only the height, and
         * AppScreenLayoutProfile.from decides how that zero is treated.
         */
        fun forScreen(screenHeightDp: Int, screenWidthDp: Int = 0): HomeHeaderLayoutSpec {
            val profile = AppScreenLayoutProfile.from(screenHeightDp, screenWidthDp)
            return when (profile.sizeClass) {
                // TINY shares the compact preset, so no layout is smaller than compact.
                AppScreenSizeClass.TINY,
                AppScreenSizeClass.COMPACT -> compact()

                AppScreenSizeClass.SMALL -> small()

                // Not every field grows with the size class: normal uses a 30dp icon and a 96x40
                // language switch, which are smaller than small's 32dp icon and 104x42 switch.
                AppScreenSizeClass.NORMAL -> normal()
            }
        }

        /** 최소 스펙 기준 — 가장 작은 높이 */
        private fun compact(): HomeHeaderLayoutSpec = HomeHeaderLayoutSpec(
            headerHeightDp = 210,
            horizontalPaddingDp = 14,
            titleFontSizeSp = 24,
            titleToTranslateGapDp = 12,
            translateEntryHeightDp = 52,
            translateIconSizeDp = 28,
            languageSwitchWidthDp = 88,
            languageSwitchHeightDp = 36,
            alignBackgroundToTop = true,
        )

        /** 중간 크기 */
        private fun small(): HomeHeaderLayoutSpec = HomeHeaderLayoutSpec(
            headerHeightDp = 230,
            horizontalPaddingDp = 16,
            titleFontSizeSp = 28,
            titleToTranslateGapDp = 18,
            translateEntryHeightDp = 56,
            translateIconSizeDp = 32,
            languageSwitchWidthDp = 104,
            languageSwitchHeightDp = 42,
            alignBackgroundToTop = true,
        )

        /** 화면이 넉넉한 경우 */
        private fun normal(): HomeHeaderLayoutSpec = HomeHeaderLayoutSpec(
            headerHeightDp = 250,
            horizontalPaddingDp = 16,
            titleFontSizeSp = 30,
            titleToTranslateGapDp = 26,
            translateEntryHeightDp = 60,
            translateIconSizeDp = 30,
            languageSwitchWidthDp = 96,
            languageSwitchHeightDp = 40,
            alignBackgroundToTop = true,
        )
    }
}
