/*
 * Pairs a quick action with its icon, its label string resource and its x and y offsets in dp.
 */
package com.talvirix.keyboard.overlay

internal data class QuickActionUiItem(
    val action: FloatingBallQuickAction,
    val icon: QuickActionIcon,
    @androidx.annotation.StringRes val labelRes: Int,
    val offsetXDp: Int,
    val offsetYDp: Int,
)
