/*
 * True only when the screen's dimensions put it in the COMPACT or TINY size class.
 */
package com.talvirix.keyboard.ui.screens

internal fun isCompactAuthScreen(
    screenHeightDp: Int,
    screenWidthDp: Int
): Boolean {
    return AppScreenLayoutProfile.from(
        screenHeightDp = screenHeightDp,
        screenWidthDp = screenWidthDp
    ).isCompact
}
