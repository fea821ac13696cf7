/*
 * Sorts a screen into a size class from its dp height and width, then derives padding and
 * account-list dimensions from that class. Callers build it through from, and the boolean
 * properties group the classes for the spec helpers: isCompact, for example, backs
 * isCompactAuthScreen.
 */
package com.talvirix.keyboard.ui.screens

internal data class AppScreenLayoutProfile(
    val sizeClass: AppScreenSizeClass,
) {
    /**
     * True for SMALL, COMPACT and TINY, meaning every class except NORMAL.
     */
    val isSmallOrBelow: Boolean
        get() = sizeClass != AppScreenSizeClass.NORMAL

    val isCompact: Boolean
        get() = sizeClass == AppScreenSizeClass.COMPACT || sizeClass == AppScreenSizeClass.TINY

    val isTiny: Boolean
        get() = sizeClass == AppScreenSizeClass.TINY

    val contentHorizontalPaddingDp: Int
        get() = if (isTiny) 12 else 16

    val accountListItemHeightDp: Int
        get() = if (isTiny) 44 else 48

    val accountListIconSizeDp: Int
        get() = if (isTiny) 22 else 24

    val accountListTextSizeSp: Int
        get() = if (isTiny) 13 else 14

    companion object {
        fun from(screenHeightDp: Int, screenWidthDp: Int): AppScreenLayoutProfile {
            // When both sizes are zero or negative, the screen is treated as NORMAL because its
            // size is unknown.
            val sizeClass = if (screenHeightDp <= 0 && screenWidthDp <= 0) {
                AppScreenSizeClass.NORMAL
            } else {
                when {
                    // The first matching branch wins, and either dimension can trigger it. 800×320
                    // is TINY; 700×360 is COMPACT through its width; 700×400 is SMALL; 800×400 is
                    // NORMAL.
                    screenHeightDp in 1..560 || screenWidthDp in 1..320 -> AppScreenSizeClass.TINY
                    screenHeightDp in 561..640 || screenWidthDp in 321..360 -> AppScreenSizeClass.COMPACT
                    screenHeightDp in 641..720 -> AppScreenSizeClass.SMALL
                    else -> AppScreenSizeClass.NORMAL
                }
            }
            return AppScreenLayoutProfile(sizeClass)
        }
    }
}
