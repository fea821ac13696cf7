/*
 * Supplies fixed dp sizes for the phone verification screen. forScreen returns one of two constant
 * specs, the tighter one when isCompactAuthScreen holds for the given height and width.
 * verificationCodeTextFieldWidthDp then works out the width left for the code field from that
 * spec's own paddings, icon and send button. The spec holds nothing but these values, so callers
 * can rebuild it whenever the screen size changes.
 */
package com.talvirix.keyboard.ui.screens

import kotlin.ranges.coerceAtLeast

internal data class PhoneVerificationLayoutSpec(
    val topImageHeightDp: Int,
    val contentOffsetYDp: Int,
    val horizontalPaddingDp: Int,
    val inputHeightDp: Int,
    val inputHorizontalPaddingDp: Int,
    val inputIconSizeDp: Int,
    val inputIconGapDp: Int,
    val sendButtonGapDp: Int,
    val sendButtonWidthDp: Int,
    val sendButtonHeightDp: Int,
    val verticalGapDp: Int,
    val largeVerticalGapDp: Int,
    val loginButtonWidthDp: Int,
    val loginButtonHeightDp: Int,
    val socialContainerSizeDp: Int,
    val socialIconSizeDp: Int,
) {
    // Width left for the code field after paddings, the input icon and the send button.
    fun verificationCodeTextFieldWidthDp(screenWidthDp: Int): Int {
        // Both horizontal paddings count twice, once per side. The compact spec uses
        // 16+16+10+10+24+6+8+96 = 186, so a 360 dp screen leaves 174; the regular spec uses
        // 23+23+10+10+24+6+8+120 = 224, leaving 136.
        val usedWidth =
            horizontalPaddingDp +
                horizontalPaddingDp +
                inputHorizontalPaddingDp +
                inputHorizontalPaddingDp +
                inputIconSizeDp +
                inputIconGapDp +
                sendButtonGapDp +
                sendButtonWidthDp
        // Clamped so that a screen narrower than the used width, such as 150 dp with the compact
        // spec, gives 0 instead of -36.
        return (screenWidthDp - usedWidth).coerceAtLeast(0)
    }

    companion object {
        fun forScreen(screenHeightDp: Int, screenWidthDp: Int): PhoneVerificationLayoutSpec {
            return if (isCompactAuthScreen(screenHeightDp, screenWidthDp)) {
                PhoneVerificationLayoutSpec(
                    topImageHeightDp = 220,
                    contentOffsetYDp = -24,
                    horizontalPaddingDp = 16,
                    inputHeightDp = 52,
                    inputHorizontalPaddingDp = 10,
                    inputIconSizeDp = 24,
                    inputIconGapDp = 6,
                    sendButtonGapDp = 8,
                    sendButtonWidthDp = 96,
                    sendButtonHeightDp = 36,
                    verticalGapDp = 14,
                    largeVerticalGapDp = 16,
                    loginButtonWidthDp = 260,
                    loginButtonHeightDp = 40,
                    socialContainerSizeDp = 44,
                    socialIconSizeDp = 32,
                )
            } else {
                // The regular spec has a larger image, paddings and gaps and a wider send button,
                // while the input padding, icon size, icon gap and send gap match the compact
                // spec.
                PhoneVerificationLayoutSpec(
                    topImageHeightDp = 320,
                    contentOffsetYDp = -40,
                    horizontalPaddingDp = 23,
                    inputHeightDp = 59,
                    inputHorizontalPaddingDp = 10,
                    inputIconSizeDp = 24,
                    inputIconGapDp = 6,
                    sendButtonGapDp = 8,
                    sendButtonWidthDp = 120,
                    sendButtonHeightDp = 38,
                    verticalGapDp = 20,
                    largeVerticalGapDp = 26,
                    loginButtonWidthDp = 285,
                    loginButtonHeightDp = 40,
                    socialContainerSizeDp = 48,
                    socialIconSizeDp = 36,
                )
            }
        }
    }
}
