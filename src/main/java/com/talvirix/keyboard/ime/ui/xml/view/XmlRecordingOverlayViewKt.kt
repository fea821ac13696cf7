/*
 * Converts dp to whole pixels for the overlay's layout sizes, truncating fractions.
 */
@file:JvmName("XmlRecordingOverlayViewKt")

package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context

internal fun Context.dpToPx(dp: Number): Int {
    return (dp.toFloat() * resources.displayMetrics.density).toInt()
}
