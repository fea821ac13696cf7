/*
 * Computes the keyboard root's vertical scale and pixel heights from the content height, the
 * height level, the density, the navigation bar inset and the space the host reports. A bottom
 * safe inset (a fixed dp gap plus the navigation inset) always sits below the content. The scale
 * starts from the level and is raised to the viewport floor for non-negative levels. It then
 * shrinks when a ceiling, taken from the available or fallback height and capped by a nominal root
 * height, leaves less room.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.ime.ui.KeyboardHeightConfig
import kotlin.math.roundToInt

internal data class XmlKeyboardRootMeasureSpec(
    val scaleY: Float,
    val measuredHeightPx: Int,
    val contentTopPx: Int,
    val contentBottomPx: Int,
    val bottomSafeInsetPx: Int,
) {
    companion object {
        /**
         * Converted to pixels at the device density, so at density 3 it becomes 24 px.
         */
        private const val VirtualNavigationBarBottomGapDp: Float = 8f

        fun from(
            contentHeightPx: Int,
            keyboardHeightLevel: Int,
            density: Float,
            navigationBarBottomInsetPx: Int,
            availableHeightPx: Int = 0,
            fallbackScreenHeightDp: Int = 0,
            extraTopChromeHeightPx: Int = 0,
            isFloating: Boolean = false,
        ): XmlKeyboardRootMeasureSpec {
            // A zero or negative content height becomes 1, so the division that produces
            // candidateScale never divides by zero.
            val safeContentHeight: Int = contentHeightPx.coerceAtLeast(1)
            val virtualNavigationBarBottomGapPx: Int =
                (VirtualNavigationBarBottomGapDp * density).roundToInt().coerceAtLeast(0)
            // For example, a 24 px gap plus a 48 px navigation inset gives 72 px reserved under
            // the content.
            val bottomSafeInsetPx: Int = virtualNavigationBarBottomGapPx + navigationBarBottomInsetPx.coerceAtLeast(0)
            val viewportLayoutSpec: XmlImeViewportLayoutSpec =
                XmlImeViewportLayoutSpec.from(
                    availableHeightPx = availableHeightPx,
                    density = density,
                    fallbackScreenHeightDp = fallbackScreenHeightDp,
                ).let { spec ->
                    if (isFloating) spec.asFloating() else spec
                }

            // Scale from the selected height level; non-negative levels keep the viewport floor.
            val fullScale: Float = KeyboardHeightConfig.levelToScale(keyboardHeightLevel)
            var scaleY: Float = fullScale
            // Negative levels skip the floor, so their scale can stay below rootScaleFloor.
            if (keyboardHeightLevel >= 0) {
                scaleY = scaleY.coerceAtLeast(viewportLayoutSpec.rootScaleFloor)
            }

            // Viewport/host-derived ceiling.
            val fallbackAvailableHeightPx: Int =
                resolveFallbackAvailableHeightPx(
                    fallbackScreenHeightDp = fallbackScreenHeightDp,
                    density = density,
                    keyboardHeightLevel = keyboardHeightLevel,
                )
            // The larger of the reported and fallback heights is used, and when both are 0 no
            // ceiling applies.
            val safeAvailableHeightPx: Int =
                maxOf(availableHeightPx.coerceAtLeast(0), fallbackAvailableHeightPx.coerceAtLeast(0))
            val viewportMaxHeightPx: Int =
                if (safeAvailableHeightPx > 0) {
                    val nominalRootHeightPx: Int =
                        (
                            ((viewportLayoutSpec.maxRootHeightDp * density) + extraTopChromeHeightPx.coerceAtLeast(0)) *
                                scaleY
                        ).roundToInt().coerceAtLeast(1)
                    minOf(safeAvailableHeightPx, nominalRootHeightPx)
                } else {
                    0
                }

            // Reserving the bottom inset can leave zero or less, and in that case no fit scale is
            // derived.
            val availableContentHeightPx: Int? =
                if (viewportMaxHeightPx > 0) viewportMaxHeightPx - bottomSafeInsetPx else null
            val candidateScale: Float? =
                if (availableContentHeightPx != null && availableContentHeightPx > 0) {
                    availableContentHeightPx.toFloat() / safeContentHeight.toFloat()
                } else {
                    null
                }
            // The scale only drops, never rises, so a candidate of 600 / 800 = 0.75 replaces 1.0,
            // and it may fall below the floor.
            scaleY = when {
                candidateScale == null || candidateScale >= scaleY -> scaleY
                candidateScale >= viewportLayoutSpec.rootScaleFloor -> candidateScale
                else -> candidateScale
            }

            // Rounding can overshoot the room left, so the result is capped at
            // availableContentHeightPx again.
            var measuredHeight: Int = (safeContentHeight * scaleY).roundToInt().coerceAtLeast(1)
            if (availableContentHeightPx != null && availableContentHeightPx > 0) {
                measuredHeight = minOf(measuredHeight, availableContentHeightPx.coerceAtLeast(1))
            }

            // measuredHeightPx holds content plus inset, and contentTopPx is negative when the
            // content shrinks, for example 600 - 800 = -200.
            val rootHeight: Int = measuredHeight + bottomSafeInsetPx
            val contentExtra: Int = measuredHeight - safeContentHeight
            return XmlKeyboardRootMeasureSpec(
                scaleY = scaleY,
                measuredHeightPx = rootHeight,
                contentTopPx = contentExtra,
                contentBottomPx = measuredHeight,
                bottomSafeInsetPx = bottomSafeInsetPx,
            )
        }

        /**
         * Returns the desired height (at least 1) capped by the larger positive available height,
         * or uncapped when neither height is positive.
         */
        fun resolveConstrainedHeightPx(
            desiredHeightPx: Int,
            availableHeightPx: Int,
            fallbackAvailableHeightPx: Int = 0,
        ): Int {
            val desiredHeight: Int = desiredHeightPx.coerceAtLeast(1)
            val safeAvailableHeightPx: Int =
                maxOf(availableHeightPx.coerceAtLeast(0), fallbackAvailableHeightPx.coerceAtLeast(0))
            if (safeAvailableHeightPx <= 0) return desiredHeight
            return minOf(desiredHeight, safeAvailableHeightPx)
        }

        /**
         * Half the fallback screen height, converted to px and scaled by the level, so 800 dp at
         * density 2 and scale 1 gives 800 px; non-positive inputs give 0.
         */
        fun resolveFallbackAvailableHeightPx(
            fallbackScreenHeightDp: Int,
            density: Float,
            keyboardHeightLevel: Int,
        ): Int {
            if (fallbackScreenHeightDp <= 0 || density <= 0f) return 0
            return ((fallbackScreenHeightDp.toFloat() / 2f * density) *
                KeyboardHeightConfig.levelToScale(
                    keyboardHeightLevel,
                )).roundToInt().coerceAtLeast(0)
        }
    }
}
