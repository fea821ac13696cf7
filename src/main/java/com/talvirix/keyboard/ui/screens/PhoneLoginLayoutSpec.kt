/*
 * Chooses one of two fixed size presets for the phone login screen from the screen height and
 * width. forScreen is the only decision point, and the data class just carries the resulting Int
 * values for the caller to read.
 */
package com.talvirix.keyboard.ui.screens

data class PhoneLoginLayoutSpec(
    val topImageHeightDp: Int,
    val phoneNumberFontSizeSp: Int,
    val buttonWidthDp: Int,
    val buttonHeightDp: Int,
    val numberButtonGapDp: Int,
    val sectionGapDp: Int,
    val agreementTextGapDp: Int,
    val socialSectionHeightDp: Int,
    val socialContainerSizeDp: Int,
    val wechatIconWidthDp: Int,
    val wechatIconHeightDp: Int
) {
    companion object {
        /**
         * This uses isCompactAuthScreen, not the camera spec's shouldUseCompactMediaLayout,
         * passing height before width. Keep the argument order aligned with that predicate.
         */
        fun forScreen(screenHeightDp: Int, screenWidthDp: Int): PhoneLoginLayoutSpec {
            return if (isCompactAuthScreen(screenHeightDp, screenWidthDp)) {
                // Compact preset: the top image shrinks from 320 to 220 and the font from 48 to
                // 36. agreementTextGapDp stays at 6 in both presets.
                PhoneLoginLayoutSpec(
                    topImageHeightDp = 220,
                    phoneNumberFontSizeSp = 36,
                    buttonWidthDp = 260,
                    buttonHeightDp = 48,
                    numberButtonGapDp = 16,
                    sectionGapDp = 16,
                    agreementTextGapDp = 6,
                    socialSectionHeightDp = 88,
                    socialContainerSizeDp = 60,
                    wechatIconWidthDp = 42,
                    wechatIconHeightDp = 34
                )
            } else {
                // Regular preset, the one returned whenever isCompactAuthScreen is false.
                PhoneLoginLayoutSpec(
                    topImageHeightDp = 320,
                    phoneNumberFontSizeSp = 48,
                    buttonWidthDp = 285,
                    buttonHeightDp = 55,
                    numberButtonGapDp = 20,
                    sectionGapDp = 26,
                    agreementTextGapDp = 6,
                    socialSectionHeightDp = 132,
                    socialContainerSizeDp = 68,
                    wechatIconWidthDp = 48,
                    wechatIconHeightDp = 38
                )
            }
        }
    }
}
