/*
 * Converts a screen's dp height and width into one immutable bundle of dp and sp sizes for an
 * account screen's header, avatar and list rows. forScreen asks AppScreenLayoutProfile to classify
 * the screen, then returns one of two presets. Header, avatar and list offsets are fixed numbers
 * in each preset, while row height, horizontal padding, icon size and text size are copied from
 * the profile in both.
 */
package com.talvirix.keyboard.ui.screens

/**
 * Fields ending in Dp are density-independent pixels and the two ending in Sp are scaled pixels;
 * the class only holds values and computes nothing itself.
 */
data class AccountLayoutSpec(
    val headerHeightDp: Int,
    val userTopSpacerDp: Int,
    val avatarPaddingDp: Int,
    val avatarSizeDp: Int,
    val avatarLoadingSizeDp: Int,
    val editIconSizeDp: Int,
    val listTopPaddingDp: Int,
    val listStartPaddingDp: Int,
    val listEndPaddingDp: Int,
    val listCornerRadiusDp: Int,
    val listItemHeightDp: Int,
    val listItemHorizontalPaddingDp: Int,
    val listItemIconSizeDp: Int,
    val listItemTextSizeSp: Int,
    val listItemEndTextSizeSp: Int,
    val listItemIconTextGapDp: Int,
    val listItemEndIconGapDp: Int,
    val listItemArrowIconSizeDp: Int,
) {
    companion object {
        /**
         * screenWidthDp defaults to 0, so a caller that passes only a height still gets a spec;
         * how a width of 0 is treated is decided inside AppScreenLayoutProfile.from.
         */
        fun forScreen(
            screenHeightDp: Int,
            screenWidthDp: Int = 0,
        ): AccountLayoutSpec {
            val layoutProfile = AppScreenLayoutProfile.from(
                screenHeightDp = screenHeightDp,
                screenWidthDp = screenWidthDp,
            )
            // isCompact selects the smaller preset, for example a 60dp avatar under a 230dp header
            // instead of 72dp under 280dp.
            return if (layoutProfile.isCompact) {
                // Only in this preset does isTiny shrink four row details further: end text from
                // 12 to 11 sp, both gaps from 10 to 8 dp, and the arrow from 14 to 12 dp.
                AccountLayoutSpec(
                    headerHeightDp = 230,
                    userTopSpacerDp = 76,
                    avatarPaddingDp = 14,
                    avatarSizeDp = 60,
                    avatarLoadingSizeDp = 34,
                    editIconSizeDp = 18,
                    listTopPaddingDp = 170,
                    listStartPaddingDp = 8,
                    listEndPaddingDp = 2,
                    listCornerRadiusDp = 18,
                    listItemHeightDp = layoutProfile.accountListItemHeightDp,
                    listItemHorizontalPaddingDp = layoutProfile.contentHorizontalPaddingDp,
                    listItemIconSizeDp = layoutProfile.accountListIconSizeDp,
                    listItemTextSizeSp = layoutProfile.accountListTextSizeSp,
                    listItemEndTextSizeSp = if (layoutProfile.isTiny) 11 else 12,
                    listItemIconTextGapDp = if (layoutProfile.isTiny) 8 else 10,
                    listItemEndIconGapDp = if (layoutProfile.isTiny) 8 else 10,
                    listItemArrowIconSizeDp = if (layoutProfile.isTiny) 12 else 14,
                )
            } else {
                // The regular preset never reads isTiny, so its end text, gaps and arrow stay at
                // 12, 10, 10 and 14.
                AccountLayoutSpec(
                    headerHeightDp = 280,
                    userTopSpacerDp = 100,
                    avatarPaddingDp = 16,
                    avatarSizeDp = 72,
                    avatarLoadingSizeDp = 40,
                    editIconSizeDp = 20,
                    listTopPaddingDp = 200,
                    listStartPaddingDp = 10,
                    listEndPaddingDp = 2,
                    listCornerRadiusDp = 20,
                    listItemHeightDp = layoutProfile.accountListItemHeightDp,
                    listItemHorizontalPaddingDp = layoutProfile.contentHorizontalPaddingDp,
                    listItemIconSizeDp = layoutProfile.accountListIconSizeDp,
                    listItemTextSizeSp = layoutProfile.accountListTextSizeSp,
                    listItemEndTextSizeSp = 12,
                    listItemIconTextGapDp = 10,
                    listItemEndIconGapDp = 10,
                    listItemArrowIconSizeDp = 14,
                )
            }
        }
    }
}
