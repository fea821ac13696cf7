/*
 * Computes dp sizes for the keyboard height adjustment panel from a height level and a viewport,
 * and maps slider touch positions back to levels. forViewport clamps the level and picks smaller
 * margins, buttons and gaps for short, narrow or very narrow viewports. It shrinks the slider so
 * the fixed chrome above and below it still fits. from calls forViewport with a fixed default
 * viewport. resolveLevelForSliderY uses no spec instance and turns a vertical touch position into
 * one of the given display levels.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.ui.KeyboardHeightConfig
import kotlin.math.roundToInt

data class XmlKeyboardHeightAdjustRenderSpec(
    val selectedLevel: Int,
    val scalePercent: Int,
    val tierLabelResId: Int,
    val displayLevels: List<XmlKeyboardHeightTierRenderSpec>,
    val percentWidthDp: Int,
    val percentHeightDp: Int,
    val percentTopMarginDp: Int,
    val percentHorizontalMarginDp: Int,
    val sliderWidthDp: Int,
    val sliderHeightDp: Int,
    val tierWidthDp: Int,
    val tierHeightDp: Int,
    val tierRightMarginDp: Int,
    val actionButtonWidthDp: Int,
    val actionButtonHeightDp: Int,
    val actionGapDp: Int,
    val actionsBottomMarginDp: Int,
    val requiredContentHeightDp: Int,
) {
    companion object {
        private const val NormalHeightDp = 320
        private const val DefaultSliderHeightDp = 188
        private const val MinSliderHeightDp = 72

        /**
         * The default viewport is 360 by 320 dp, which is neither short nor narrow, so the slider
         * keeps its 188 dp default.
         */
        fun from(level: Int): XmlKeyboardHeightAdjustRenderSpec {
            return forViewport(
                level = level,
                widthDp = NormalHeightDp + 40,
                heightDp = NormalHeightDp,
            )
        }

        fun forViewport(
            level: Int,
            widthDp: Int,
            heightDp: Int,
        ): XmlKeyboardHeightAdjustRenderSpec {
            val clampedLevel = KeyboardHeightConfig.clampLevel(level)
            val shortViewport = heightDp < NormalHeightDp
            val narrowViewport = widthDp < NormalHeightDp - 20
            val percentTopMarginDp = if (heightDp <= 220) 6 else 8
            val percentHeightDp = 24
            val actionButtonHeightDp = if (heightDp <= 220) 34 else 38
            val actionsBottomMarginDp = if (heightDp <= 220) 8 else 12
            val sliderTopMarginDp = 24
            // Everything in the column except the slider itself. For heightDp 200 this is 6 + 24 +
            // 34 + 8 + 24 = 96.
            val requiredChromeHeightDp =
                percentTopMarginDp +
                    percentHeightDp +
                    actionButtonHeightDp +
                    actionsBottomMarginDp +
                    sliderTopMarginDp
            // The slider gets whatever height the chrome leaves, kept between 72 and 188. For
            // heightDp 200 that is 200 - 96 = 104; for heightDp 150 it is 54, which is raised to
            // 72.
            val sliderHeightDp = if (shortViewport) {
                (heightDp - requiredChromeHeightDp).coerceIn(
                    minimumValue = MinSliderHeightDp,
                    maximumValue = DefaultSliderHeightDp,
                )
            } else {
                DefaultSliderHeightDp
            }
            val requiredContentHeightDp = if (shortViewport) {
                // Can exceed the viewport when the slider hits its minimum. For heightDp 150 this
                // gives max(150, 96 + 72) = 168.
                heightDp.coerceAtLeast(requiredChromeHeightDp + sliderHeightDp)
            } else {
                // Non-short viewports are taller than 220 dp, so this is always 320 - 12 = 308.
                NormalHeightDp - actionsBottomMarginDp
            }
            return XmlKeyboardHeightAdjustRenderSpec(
                selectedLevel = clampedLevel,
                scalePercent = (KeyboardHeightConfig.levelToScale(clampedLevel) * 100).roundToInt(),
                tierLabelResId = tierLabelResId(clampedLevel),
                displayLevels = KeyboardHeightConfig.displayTierLevels.map { tierLevel ->
                    XmlKeyboardHeightTierRenderSpec(
                        level = tierLevel,
                        isSelected = tierLevel == clampedLevel,
                    )
                },
                percentWidthDp = 112,
                percentHeightDp = percentHeightDp,
                percentTopMarginDp = percentTopMarginDp,
                percentHorizontalMarginDp = 10,
                sliderWidthDp = 46,
                sliderHeightDp = sliderHeightDp,
                tierWidthDp = if (narrowViewport) 52 else 58,
                tierHeightDp = 28,
                tierRightMarginDp = if (narrowViewport) 12 else 18,
                actionButtonWidthDp = if (widthDp < NormalHeightDp - 60) {
                    // Widths below 260 dp get the smallest buttons and gaps. Widths below 300 dp
                    // get the middle sizes.
                    88
                } else if (narrowViewport) {
                    96
                } else {
                    104
                },
                actionButtonHeightDp = actionButtonHeightDp,
                actionGapDp = if (widthDp < NormalHeightDp - 60) {
                    24
                } else if (narrowViewport) {
                    32
                } else {
                    40
                },
                actionsBottomMarginDp = actionsBottomMarginDp,
                requiredContentHeightDp = requiredContentHeightDp,
            )
        }

        fun resolveLevelForSliderY(
            localY: Float,
            sliderHeightPx: Int,
            displayLevels: List<Int>,
            topInsetPx: Float,
            bottomInsetPx: Float,
        ): Int {
            // displayLevels must not be empty, since first() throws on an empty list.
            val lastIndex = (displayLevels.size - 1).coerceAtLeast(0)
            if (lastIndex == 0) {
                return displayLevels.first()
            }

            // Keeps the divisor at least 1 when the insets cover the whole slider.
            val contentHeight = (sliderHeightPx - topInsetPx - bottomInsetPx).coerceAtLeast(1f)
            val clampedY = localY.coerceIn(topInsetPx, sliderHeightPx - bottomInsetPx)
            val progress = (clampedY - topInsetPx) / contentHeight
            // With 5 levels, a 200 px slider and 20 px insets, contentHeight is 160. localY 100
            // gives progress 0.5, so index 2 is chosen.
            val index = (progress * lastIndex).roundToInt().coerceIn(0, lastIndex)
            return displayLevels[index]
        }

        private fun tierLabelResId(level: Int): Int {
            // Any level other than the four listed here gets the normal label.
            return when (KeyboardHeightConfig.clampLevel(level)) {
                -20 -> R.string.keyboard_height_tier_lowest
                -10 -> R.string.keyboard_height_tier_lower
                10 -> R.string.keyboard_height_tier_higher
                20 -> R.string.keyboard_height_tier_highest
                else -> R.string.keyboard_height_tier_normal
            }
        }
    }
}
