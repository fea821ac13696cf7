/*
 * Computes vertical positions for the floating ball. dragY keeps the ball fully on screen while it
 * is dragged, and releasedYWithBottomSticky picks its resting spot on release. That spot lies in a
 * narrower parking band, inset from the top and raised from the bottom, and snaps to the band's
 * lower end when near it. A release at the very top or bottom screen edge centres the ball
 * instead. Every range shrinks to a single point when the screen is no taller than the ball.
 */
package com.talvirix.keyboard.overlay

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object OverlayBallPositioning {
    fun dragY(
        y: Int,
        screenHeight: Int,
        ballSize: Int,
    ): Int {
        val (min, max) = dragVerticalRange(screenHeight, ballSize)
        return clamp(y, min, max)
    }

    fun releasedYWithBottomSticky(
        y: Int,
        screenHeight: Int,
        ballSize: Int,
        releaseRawY: Int? = null,
    ): Int {
        val (minY, maxY) = dragVerticalRange(screenHeight, ballSize)
        val currentY = clamp(y, minY, maxY)
        if (releaseRawY != null && isReleaseAtVerticalScreenEdge(releaseRawY, screenHeight, ballSize)) {
            // The ball is centred in the drag range; for screen 1000 and ball 100 that gives 450.
            return minY + (maxY - minY) / 2
        }
        val (parkingMinY, parkingMaxY) = parkingVerticalRange(screenHeight, ballSize)
        val parkedY = clamp(currentY, parkingMinY, parkingMaxY)
        val stickyBottomThreshold = max(1, (ballSize * 1.6f).roundToInt())
        // For screen 1000 and ball 100 the parking band is 12..860 and the threshold is 160, so
        // any y from 700 up snaps to 860.
        return if (parkingMaxY - parkedY <= stickyBottomThreshold) parkingMaxY else parkedY
    }

    private fun isReleaseAtVerticalScreenEdge(
        releaseRawY: Int,
        screenHeight: Int,
        ballSize: Int,
    ): Boolean {
        val safeScreenHeight = max(0, screenHeight)
        val edgeThreshold = max(1, (ballSize * 0.2f).roundToInt())
        // The release threshold here is 20 px for a 100 px ball, so a raw y of 980 or more on a
        // 1000 screen counts as the edge.
        val rawY = clamp(releaseRawY, 0, safeScreenHeight)
        return rawY <= edgeThreshold || (safeScreenHeight - rawY) <= edgeThreshold
    }

    fun dragVerticalRange(
        screenHeight: Int,
        ballSize: Int,
    ): Pair<Int, Int> {
        val maxY = max(0, screenHeight - ballSize)
        return 0 to maxY
    }

    fun parkingVerticalRange(
        screenHeight: Int,
        ballSize: Int,
    ): Pair<Int, Int> {
        val maxY = max(0, screenHeight - ballSize)
        val inset = max(0, (ballSize * 0.12f).roundToInt())
        val bottomBias = max(0, (ballSize * 0.40f).roundToInt())
        val minY = clamp(inset, 0, maxY)
        val maxParkingY = clamp(maxY - bottomBias, 0, maxY)
        // The insets can overlap when the ball nearly fills the screen. For screen 100 and ball
        // 80, maxY is 20, minY is 10 and maxParkingY is clamped to 0, so the ball falls back to
        // 10.
        if (maxParkingY < minY) {
            val fallbackY = clamp(maxY / 2, 0, maxY)
            return fallbackY to fallbackY
        }
        return minY to maxParkingY
    }

    private fun clamp(
        value: Int,
        minValue: Int,
        maxValue: Int,
    ): Int {
        return max(minValue, min(value, maxValue))
    }
}
