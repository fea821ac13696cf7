/*
 * Converts dp to pixels and computes the fullscreen top margin for the WeChat icon.
 */
package com.talvirix.keyboard.repository

import android.content.Context

// dp 到 px 的转换
internal fun dpToPx(context: Context, dp: Int): Int {
    val density = context.resources.displayMetrics.density
    // Truncates the result, so 10 dp at density 2.75 gives 27 px.
    return (dp * density).toInt()
}

internal fun calculateWeChatIconTopMargin(context: Context): Int {
    val displayMetrics = context.resources.displayMetrics
    val density = displayMetrics.density
    val screenHeightDp = displayMetrics.heightPixels / density
    // Takes 58% of the screen height, clamped to 320–480 dp; an 800 dp screen gives 464.
    val wechatIconGapDp = (screenHeightDp * 0.58f).coerceIn(320f, 480f)
    return (wechatIconGapDp * density).toInt()
}
