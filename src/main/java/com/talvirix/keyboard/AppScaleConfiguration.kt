/*
 * Builds an app Configuration with font scale fixed at 1.0 and a density that starts from a
 * caller-supplied stable value. That density is lowered when needed so the screen keeps a minimum
 * usable size in dp. fixedConfiguration copies the system configuration, gets the capped density,
 * passes it through fixedOverrides, then recomputes the screen dp fields from the physical pixel
 * size. The dp/px helpers use a 160 dpi baseline, widen to Long, truncate and clamp to Int range.
 */
package com.talvirix.keyboard

import android.content.res.Configuration

object AppScaleConfiguration {

    private const val FixedFontScale = 1.0f
    private const val DensityBaselineDpi = 160
    /**
     * A portrait screen needs at least 360 dp wide by 640 dp tall; landscape swaps the two.
     */
    private const val MinUsableShortSideDp = 360
    private const val MinUsableLongSideDp = 640

    fun fixedOverrides(
        systemFontScale: Float,
        systemDensityDpi: Int,
        stableDensityDpi: Int
    ): AppScaleOverrides {
        // The result depends only on stableDensityDpi, floored at 1 so later divisions by density
        // never see zero.
        return AppScaleOverrides(
            fontScale = FixedFontScale,
            densityDpi = stableDensityDpi.coerceAtLeast(1)
        )
    }

    fun fixedConfiguration(
        systemConfiguration: Configuration,
        stableDensityDpi: Int
    ): Configuration {
        return Configuration(systemConfiguration).apply {
            // Computed before densityDpi is overwritten, so the copy's fontScale and densityDpi
            // passed just below still hold the system values.
            val availableDensityDpi = densityDpiForAvailableResolution(
                stableDensityDpi = stableDensityDpi,
                systemDensityDpi = systemConfiguration.densityDpi,
                systemScreenWidthDp = systemConfiguration.screenWidthDp,
                systemScreenHeightDp = systemConfiguration.screenHeightDp
            )
            val overrides = fixedOverrides(
                systemFontScale = fontScale,
                systemDensityDpi = densityDpi,
                stableDensityDpi = availableDensityDpi
            )
            fontScale = overrides.fontScale
            densityDpi = overrides.densityDpi
            // Sizes and density come from systemConfiguration, not the mutated copy, so pixels are
            // recovered at the old density and re-expressed in dp at the new one.
            updateScreenDpForDensity(
                densityDpi = overrides.densityDpi,
                sourceDensityDpi = systemConfiguration.densityDpi,
                sourceScreenWidthDp = systemConfiguration.screenWidthDp,
                sourceScreenHeightDp = systemConfiguration.screenHeightDp
            )
        }
    }

    // Caps the density so that each screen side still spans at least the minimum usable dp.
    private fun densityDpiForAvailableResolution(
        stableDensityDpi: Int,
        systemDensityDpi: Int,
        systemScreenWidthDp: Int,
        systemScreenHeightDp: Int
    ): Int {
        val preferredDensityDpi = stableDensityDpi.coerceAtLeast(1)
        val systemWidthPx = dpToPx(systemScreenWidthDp, systemDensityDpi)
        val systemHeightPx = dpToPx(systemScreenHeightDp, systemDensityDpi)
        // Zero or negative dp sizes give 0 px, so the stable density is returned uncapped.
        if (systemWidthPx <= 0 || systemHeightPx <= 0) return preferredDensityDpi

        // A square screen counts as portrait.
        val isPortrait = systemWidthPx <= systemHeightPx
        val minimumWidthDp = if (isPortrait) {
            MinUsableShortSideDp
        } else {
            MinUsableLongSideDp
        }
        val minimumHeightDp = if (isPortrait) {
            MinUsableLongSideDp
        } else {
            MinUsableShortSideDp
        }
        val maxDensityForWidth = maxDensityDpiForMinimumDp(systemWidthPx, minimumWidthDp)
        val maxDensityForHeight = maxDensityDpiForMinimumDp(systemHeightPx, minimumHeightDp)
        // Example: 411x914 dp at 420 dpi gives 1078x2399 px; the width cap is 1078*160/360 = 479
        // and the height cap is 599, so a stable 480 becomes 479 and the screen becomes 360x801
        // dp.
        return minOf(preferredDensityDpi, maxDensityForWidth, maxDensityForHeight)
            .coerceAtLeast(1)
    }

    private fun Configuration.updateScreenDpForDensity(
        densityDpi: Int,
        sourceDensityDpi: Int,
        sourceScreenWidthDp: Int,
        sourceScreenHeightDp: Int
    ) {
        val widthPx = dpToPx(sourceScreenWidthDp, sourceDensityDpi)
        val heightPx = dpToPx(sourceScreenHeightDp, sourceDensityDpi)
        if (widthPx <= 0 || heightPx <= 0 || densityDpi <= 0) return
        screenWidthDp = pxToDp(widthPx, densityDpi)
        screenHeightDp = pxToDp(heightPx, densityDpi)
        smallestScreenWidthDp = minOf(screenWidthDp, screenHeightDp)
    }

    private fun dpToPx(sizeDp: Int, densityDpi: Int): Int {
        if (sizeDp <= 0 || densityDpi <= 0) return 0
        // Integer division truncates, and Long math keeps large sizes from overflowing.
        val sizePx = sizeDp.toLong() * densityDpi / DensityBaselineDpi.toLong()
        return sizePx.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    private fun pxToDp(sizePx: Int, densityDpi: Int): Int {
        if (sizePx <= 0 || densityDpi <= 0) return 0
        val sizeDp = sizePx.toLong() * DensityBaselineDpi / densityDpi.toLong()
        return sizeDp.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    private fun maxDensityDpiForMinimumDp(sizePx: Int, minSizeDp: Int): Int {
        // Int.MAX_VALUE places no limit once it enters minOf.
        if (sizePx <= 0 || minSizeDp <= 0) return Int.MAX_VALUE
        val densityDpi = sizePx.toLong() * DensityBaselineDpi / minSizeDp.toLong()
        return densityDpi.coerceAtMost(Int.MAX_VALUE.toLong()).toInt().coerceAtLeast(1)
    }
}
