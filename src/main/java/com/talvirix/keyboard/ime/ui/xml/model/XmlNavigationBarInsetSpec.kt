/*
 * Limits a raw navigation bar inset, in px, to at most 64dp and to a fifth of the available
 * height, but that height limit never drops below 48dp. A non-positive inset or density returns 0.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import kotlin.math.min
import kotlin.math.roundToInt

object XmlNavigationBarInsetSpec {
    private const val NormalThreeButtonInsetDp = 48f
    private const val MaxInsetDp = 64f
    private const val MaxAvailableHeightFraction = 0.2f

    fun normalize(
        rawInsetPx: Int,
        density: Float,
        availableHeightPx: Int
    ): Int {
        if (rawInsetPx <= 0 || density <= 0f) return 0
        val normalInsetPx = (NormalThreeButtonInsetDp * density).roundToInt().coerceAtLeast(0)
        val maxInsetPx = (MaxInsetDp * density).roundToInt().coerceAtLeast(0)
        // With no known height, only the 64dp cap applies.
        val availableHeightLimitPx = if (availableHeightPx > 0) {
            (availableHeightPx * MaxAvailableHeightFraction)
                .roundToInt()
                .coerceAtLeast(normalInsetPx)
        } else {
            maxInsetPx
        }
        // For density 2, raw 200 and available 500: normal 96, max 128, height limit 100 (at least
        // 96), so the result is min(200, 100) = 100.
        return rawInsetPx.coerceAtMost(min(maxInsetPx, availableHeightLimitPx))
    }
}
