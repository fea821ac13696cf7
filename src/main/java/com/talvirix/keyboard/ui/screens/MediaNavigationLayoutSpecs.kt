/*
 * Delegates the compact media layout decision to AppScreenLayoutProfile's isCompact.
 */
package com.talvirix.keyboard.ui.screens

internal fun shouldUseCompactMediaLayout(
    screenHeightDp: Int,
    screenWidthDp: Int
): Boolean {
    return AppScreenLayoutProfile.from(screenHeightDp, screenWidthDp).isCompact
}
