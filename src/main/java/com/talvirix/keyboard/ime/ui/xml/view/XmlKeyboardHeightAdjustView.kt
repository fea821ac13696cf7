package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context

/**
 * Truncates: 3dp at density 1.5 gives 4, not 5.
 */
internal fun Context.dpToPx(dp: Float): Int =
    (dp * resources.displayMetrics.density).toInt()

internal fun Int.toDpInt(density: Float): Int =
    (this / density).toInt()
