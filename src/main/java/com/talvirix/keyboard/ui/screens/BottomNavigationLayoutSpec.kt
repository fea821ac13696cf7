/*
 * Chooses the bottom navigation bar's height, icon size and label size from two fixed sets. The
 * compact set is used when shouldUseCompactMediaLayout accepts the screen dimensions; otherwise
 * the regular set applies. totalBarHeightDp then adds the system bottom inset.
 */
package com.talvirix.keyboard.ui.screens

import kotlin.ranges.coerceAtLeast

internal data class BottomNavigationLayoutSpec(
    val barHeightDp: Int,
    val iconSizeDp: Int,
    val labelFontSizeSp: Int
) {
    /**
     * Negative insets are clamped to zero: 80 with an inset of −5 gives 80, and 64 with an inset
     * of 24 gives 88.
     */
    fun totalBarHeightDp(bottomInsetDp: Int): Int = barHeightDp + bottomInsetDp.coerceAtLeast(0)

    companion object {
        fun forScreen(
            screenHeightDp: Int,
            screenWidthDp: Int
        ): BottomNavigationLayoutSpec {
            return if (shouldUseCompactMediaLayout(screenHeightDp, screenWidthDp)) {
                BottomNavigationLayoutSpec(
                    barHeightDp = 64,
                    iconSizeDp = 22,
                    labelFontSizeSp = 10
                )
            } else {
                BottomNavigationLayoutSpec(
                    barHeightDp = 80,
                    iconSizeDp = 26,
                    labelFontSizeSp = 12
                )
            }
        }
    }
}
