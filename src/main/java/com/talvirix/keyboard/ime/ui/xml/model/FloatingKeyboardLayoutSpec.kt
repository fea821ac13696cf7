/*
 * Computes the size, starting position and drag bounds of a floating keyboard window from screen
 * pixels and density, then clamps later positions into those bounds. Screen sizes are first forced
 * to at least one pixel, and normalizeScreenSize swaps them so the longer side matches the
 * orientation. forScreen derives the width from the screen width and the height from that width,
 * then anchors the window at the bottom-right corner, which also becomes maxX and maxY in the
 * returned Spec. clampPosition keeps any x and y between the Spec minimums and the smaller of that
 * corner and what the current screen allows.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import android.view.Surface
import kotlin.math.roundToInt

object FloatingKeyboardLayoutSpec {
    private const val WIDTH_RATIO = 0.38f
    private const val HEIGHT_RATIO = 0.82f
    private const val MIN_WIDTH_DP = 300f
    private const val MAX_WIDTH_DP = 520f
    private const val MIN_HEIGHT_DP = 180f
    private const val MAX_HEIGHT_DP = 780f

    fun normalizeScreenSize(
        widthPx: Int,
        heightPx: Int,
        isLandscape: Boolean,
    ): Pair<Int, Int> {
        val width = widthPx.coerceAtLeast(1)
        val height = heightPx.coerceAtLeast(1)
        return when {
            // Example: 1080 by 2400 in landscape becomes 2400 to 1080, while the same input in
            // portrait is returned unchanged.
            isLandscape && width < height -> height to width
            !isLandscape && width > height -> height to width
            else -> width to height
        }
    }

    fun resolveScreenSizeForOrientation(
        widthPx: Int,
        heightPx: Int,
        isLandscape: Boolean,
    ): Pair<Int, Int> = normalizeScreenSize(widthPx, heightPx, isLandscape)

    fun screenSizeFromCurrentDisplayMetrics(
        widthPx: Int,
        heightPx: Int,
    ): Pair<Int, Int> = widthPx.coerceAtLeast(1) to heightPx.coerceAtLeast(1)

    fun forScreen(
        screenWidthPx: Int,
        screenHeightPx: Int,
        density: Float,
        safeTopPx: Int,
        safeBottomPx: Int,
        contentTopMarginPx: Int = 0,
        bottomSafeAreaPx: Int = 0,
    ): Spec {
        val safeDensity = density.coerceAtLeast(0.1f)
        val safeContentTopMarginPx = contentTopMarginPx.coerceAtLeast(0)
        val safeBottomAreaPx = bottomSafeAreaPx.coerceAtLeast(0)
        // Example on a 1080 px wide screen at density 2.75: 410.4 rounds to 410, is raised to the
        // 825 minimum, stays under the 1430 maximum, and passes the cap at 1080, giving 825; the
        // final cap at screen width overrides the minimum.
        val width =
            (screenWidthPx * WIDTH_RATIO)
                .roundToInt()
                .coerceAtLeast((MIN_WIDTH_DP * safeDensity).roundToInt())
                .coerceAtMost((MAX_WIDTH_DP * safeDensity).roundToInt())
                .coerceAtMost(screenWidthPx.coerceAtLeast(1))
        val visibleHeight =
            (screenHeightPx - safeTopPx - safeBottomPx - safeContentTopMarginPx)
                .coerceAtLeast(1)
        // Height follows the width rather than the screen height: 825 * 0.82 rounds to 677, which
        // falls inside 495..2145, and is then capped by the height left between the insets.
        val keyboardHeight =
            (width * HEIGHT_RATIO)
                .roundToInt()
                .coerceAtLeast((MIN_HEIGHT_DP * safeDensity).roundToInt())
                .coerceAtMost((MAX_HEIGHT_DP * safeDensity).roundToInt())
                .coerceAtMost(visibleHeight)
        val initialX = (screenWidthPx - width).coerceAtLeast(0)
        val minY = safeTopPx.coerceAtLeast(0)
        // A positive bottomSafeAreaPx, which is also counted in windowHeightPx, replaces
        // safeBottomPx when lifting the starting position off the bottom edge.
        val initialBottomSafePx = if (safeBottomAreaPx > 0) safeBottomAreaPx else safeBottomPx
        val initialY =
            (screenHeightPx - keyboardHeight - safeContentTopMarginPx - initialBottomSafePx)
                .coerceAtLeast(minY)
        // The window starts at its rightmost and lowest point, so those values become maxX and
        // maxY and the window can only move left and up from there.
        return Spec(
            widthPx = width,
            heightPx = keyboardHeight,
            contentTopMarginPx = safeContentTopMarginPx,
            bottomSafeAreaPx = safeBottomAreaPx,
            initialX = initialX,
            initialY = initialY,
            minX = 0,
            maxX = initialX,
            minY = minY,
            maxY = initialY,
        )
    }

    fun clampPosition(
        x: Int,
        y: Int,
        screenWidthPx: Int,
        screenHeightPx: Int,
        spec: Spec,
    ): Position {
        // The current screen can shrink this bound but never push it past the starting corner.
        val maxX =
            (screenWidthPx - spec.widthPx)
                .coerceAtLeast(0)
                .coerceAtMost(spec.maxX)
        // windowHeightPx adds the top margin and bottom safe area, so the whole window stays on
        // screen; with a Spec from forScreen, maxY is never below minY, which keeps the coerceIn
        // range valid.
        val maxY =
            (screenHeightPx - spec.windowHeightPx)
                .coerceAtLeast(spec.minY)
                .coerceAtMost(spec.maxY)
        return Position(
            x = x.coerceIn(spec.minX, maxX),
            y = y.coerceIn(spec.minY, maxY),
        )
    }

    fun isLandscapeRotation(rotation: Int): Boolean =
        rotation == Surface.ROTATION_90 ||
            rotation == Surface.ROTATION_270

    data class Spec(
        val widthPx: Int,
        val heightPx: Int,
        val contentTopMarginPx: Int = 0,
        val bottomSafeAreaPx: Int = 0,
        val initialX: Int,
        val initialY: Int,
        val minX: Int,
        val maxX: Int,
        val minY: Int,
        val maxY: Int,
    ) {
        /**
         * Keys plus top margin plus bottom safe area, with a negative extra counted as zero.
         */
        val windowHeightPx: Int
            get() =
                heightPx +
                    contentTopMarginPx.coerceAtLeast(0) +
                    bottomSafeAreaPx.coerceAtLeast(0)
    }

    data class Position(
        val x: Int,
        val y: Int,
    )
}
