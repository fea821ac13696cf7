/*
 * Chooses between two fixed sets of size values for the OCR camera screen, based on the screen
 * height and width passed in. The data class only carries the values, and its companion's
 * forScreen is the single place that decides which preset to return. Callers read the fields
 * directly; nothing here converts or scales them.
 */
package com.talvirix.keyboard.ui.screens

/**
 * Immutable bundle of plain Int sizes, so equal presets compare equal as data classes do. The Dp
 * and Sp suffixes are the only record of each field's unit.
 */
data class OcrCameraLayoutSpec(
    val topPaddingDp: Int,
    val topHorizontalPaddingDp: Int,
    val topIconSizeDp: Int,
    val titleFontSizeSp: Int,
    val bottomPaddingDp: Int,
    val languageBottomPaddingDp: Int,
    val languageButtonHeightDp: Int,
    val languageButtonMinWidthDp: Int,
    val languageButtonHorizontalPaddingDp: Int,
    val languageButtonSpacingDp: Int,
    val languageIndicatorCornerRadiusDp: Int,
    val captureButtonSizeDp: Int,
    val captureInnerSizeDp: Int,
    val flashIconSizeDp: Int,
    val galleryButtonTouchSizeDp: Int,
    val galleryIconSizeDp: Int,
    val sideControlPlaceholderWidthDp: Int
) {
    companion object {
        /**
         * Height comes first and is passed to shouldUseCompactMediaLayout in that same order.
         * Swapping the two arguments would silently test the wrong dimensions. No value is
         * interpolated, so the layout jumps between the two presets at whatever threshold that
         * predicate uses.
         */
        fun forScreen(screenHeightDp: Int, screenWidthDp: Int): OcrCameraLayoutSpec {
            return if (shouldUseCompactMediaLayout(screenHeightDp, screenWidthDp)) {
                // Compact preset: every size is smaller than the regular one. For example, capture
                // 64 with inner 56 leaves a (64 - 56) / 2 = 4 ring on each side.
                OcrCameraLayoutSpec(
                    topPaddingDp = 24,
                    topHorizontalPaddingDp = 12,
                    topIconSizeDp = 24,
                    titleFontSizeSp = 18,
                    bottomPaddingDp = 24,
                    languageBottomPaddingDp = 16,
                    languageButtonHeightDp = 36,
                    languageButtonMinWidthDp = 88,
                    languageButtonHorizontalPaddingDp = 16,
                    languageButtonSpacingDp = 12,
                    languageIndicatorCornerRadiusDp = 18,
                    captureButtonSizeDp = 64,
                    captureInnerSizeDp = 56,
                    flashIconSizeDp = 24,
                    galleryButtonTouchSizeDp = 48,
                    galleryIconSizeDp = 30,
                    sideControlPlaceholderWidthDp = 44
                )
            } else {
                // Regular preset: capture 80 with inner 70 gives a 5 ring per side, and the bottom
                // padding grows from 24 to 60.
                OcrCameraLayoutSpec(
                    topPaddingDp = 40,
                    topHorizontalPaddingDp = 16,
                    topIconSizeDp = 28,
                    titleFontSizeSp = 20,
                    bottomPaddingDp = 60,
                    languageBottomPaddingDp = 40,
                    languageButtonHeightDp = 40,
                    languageButtonMinWidthDp = 100,
                    languageButtonHorizontalPaddingDp = 24,
                    languageButtonSpacingDp = 16,
                    languageIndicatorCornerRadiusDp = 20,
                    captureButtonSizeDp = 80,
                    captureInnerSizeDp = 70,
                    flashIconSizeDp = 28,
                    galleryButtonTouchSizeDp = 60,
                    galleryIconSizeDp = 36,
                    sideControlPlaceholderWidthDp = 48
                )
            }
        }
    }
}
