/*
 * Computes dp layout values for a bottom-anchored authorization dialog. The first value is a
 * dialog height proportional to the screen. The second is a top margin that places an icon below a
 * switch element while keeping it clear of the dialog bottom. Callers get a height from
 * dialogHeightForScreen and pass it to dialog, which derives the margin and returns it together
 * with every input.
 */
package com.talvirix.keyboard.repository

import kotlin.math.roundToInt

internal data class AliYunAuthDialogLayoutSpec(
    val dialogHeightDp: Int,
    val switchOffsetYDp: Int,
    val minGapBelowSwitchDp: Int,
    val wechatIconSizeDp: Int,
    val bottomSafetyGapDp: Int,
    val wechatIconTopMarginDp: Int,
) {
    companion object {
        private const val DIALOG_HEIGHT_RATIO = 0.56f
        private const val MIN_DIALOG_HEIGHT_DP = 430

        /**
         * The minimum is applied before the screen cap, so the cap wins on short screens. For
         * example, 800 → 448, 700 → 392 raised to 430, and 400 → 430 cut back to 400.
         */
        fun dialogHeightForScreen(screenHeightDp: Int): Int {
            val normalizedScreenHeight = screenHeightDp.coerceAtLeast(0)
            val proportionalHeight = (normalizedScreenHeight * DIALOG_HEIGHT_RATIO).roundToInt()
            return proportionalHeight
                .coerceAtLeast(MIN_DIALOG_HEIGHT_DP)
                .coerceAtMost(normalizedScreenHeight)
        }

        fun dialog(
            dialogHeightDp: Int = 460,
            switchOffsetYDp: Int = 215,
            minGapBelowSwitchDp: Int = 70,
            wechatIconSizeDp: Int = 40,
            bottomSafetyGapDp: Int = 72,
        ): AliYunAuthDialogLayoutSpec {
            val maxTopMarginDp = dialogHeightDp - bottomSafetyGapDp - wechatIconSizeDp
            // With the defaults, 215+70=285 against a maximum of 460−72−40=348, so the margin is
            // 285. Any negative result becomes 0.
            val wechatIconTopMarginDp =
                (switchOffsetYDp + minGapBelowSwitchDp)
                    .coerceAtMost(maxTopMarginDp)
                    .coerceAtLeast(0)

            return AliYunAuthDialogLayoutSpec(
                dialogHeightDp = dialogHeightDp,
                switchOffsetYDp = switchOffsetYDp,
                minGapBelowSwitchDp = minGapBelowSwitchDp,
                wechatIconSizeDp = wechatIconSizeDp,
                bottomSafetyGapDp = bottomSafetyGapDp,
                wechatIconTopMarginDp = wechatIconTopMarginDp,
            )
        }
    }
}
