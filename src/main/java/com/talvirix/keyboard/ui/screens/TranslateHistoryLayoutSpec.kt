/*
 * Holds the dp paddings and gaps for a history screen layout, plus a factory that chooses one of
 * two fixed value sets from the screen's height and width in dp.
 */
package com.talvirix.keyboard.ui.screens

data class TranslateHistoryLayoutSpec(
    val topBarHorizontalPaddingDp: Int,
    val topBarVerticalPaddingDp: Int,
    val topContentGapDp: Int,
    val listHorizontalPaddingDp: Int,
    val listBottomContentPaddingDp: Int,
    val loadingPaddingDp: Int,
    val emptyPaddingDp: Int,
) {
    companion object {
        /**
         * Both dimensions go to shouldUseCompactMediaLayout; if it returns true, the smaller set
         * is used, otherwise the larger one.
         */
        fun forScreen(
            screenHeightDp: Int,
            screenWidthDp: Int,
        ): TranslateHistoryLayoutSpec {
            if (shouldUseCompactMediaLayout(screenHeightDp, screenWidthDp)) {
                // Each compact value is smaller than its default counterpart, for example list
                // side padding 12 instead of 18.
                return TranslateHistoryLayoutSpec(
                    topBarHorizontalPaddingDp = 4,
                    topBarVerticalPaddingDp = 8,
                    topContentGapDp = 12,
                    listHorizontalPaddingDp = 12,
                    listBottomContentPaddingDp = 12,
                    loadingPaddingDp = 12,
                    emptyPaddingDp = 12,
                )
            }

            // Default set, used whenever the compact check is false.
            return TranslateHistoryLayoutSpec(
                topBarHorizontalPaddingDp = 6,
                topBarVerticalPaddingDp = 12,
                topContentGapDp = 20,
                listHorizontalPaddingDp = 18,
                listBottomContentPaddingDp = 16,
                loadingPaddingDp = 16,
                emptyPaddingDp = 16,
            )
        }
    }
}
