/*
 * Chooses paddings, gaps, card height and button height for the common-word editor from two fixed
 * sets. The compact set is used when isCompactAuthScreen reports a COMPACT or TINY screen.
 * totalBottomSpacerDp adds the bottom inset to the chosen spacer.
 */
package com.talvirix.keyboard.ui.screens

import kotlin.ranges.coerceAtLeast

internal data class CommonWordEditorLayoutSpec(
    val contentPaddingDp: Int,
    val wordCardHeightDp: Int,
    val sectionGapDp: Int,
    val helperGapDp: Int,
    val helperButtonGapDp: Int,
    val submitButtonHeightDp: Int,
    val bottomSpacerDp: Int
) {
    /**
     * A negative inset counts as zero. For example, a 700×360 screen is COMPACT, so the spacer is
     * 12, and an inset of 24 gives 36.
     */
    fun totalBottomSpacerDp(bottomInsetDp: Int): Int = bottomSpacerDp + bottomInsetDp.coerceAtLeast(0)

    companion object {
        fun forScreen(
            screenHeightDp: Int,
            screenWidthDp: Int
        ): CommonWordEditorLayoutSpec {
            return if (isCompactAuthScreen(screenHeightDp, screenWidthDp)) {
                CommonWordEditorLayoutSpec(
                    contentPaddingDp = 12,
                    wordCardHeightDp = 168,
                    sectionGapDp = 12,
                    helperGapDp = 10,
                    helperButtonGapDp = 12,
                    submitButtonHeightDp = 46,
                    bottomSpacerDp = 12
                )
            } else {
                CommonWordEditorLayoutSpec(
                    contentPaddingDp = 16,
                    wordCardHeightDp = 240,
                    sectionGapDp = 16,
                    helperGapDp = 12,
                    helperButtonGapDp = 16,
                    submitButtonHeightDp = 48,
                    bottomSpacerDp = 16
                )
            }
        }
    }
}
