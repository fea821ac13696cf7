package com.talvirix.keyboard.repository

import android.graphics.Bitmap

/**
 * Sealed so a when over the share result is exhaustive; success carries no data.
 */
sealed interface WeChatShareResult

object WeChatShareSuccess : WeChatShareResult

data class WeChatShareFailure(val message: String) : WeChatShareResult

/** Where the shared message goes in WeChat. */
enum class WeChatShareScene {
    SESSION, // 聊天
    TIMELINE, // 朋友圈
    FAVORITE // 收藏
}

/**
 * What is shared. An image carries either a bitmap or a drawable resource id; a web page without
 * a thumbnail falls back to the app logo.
 */
sealed class WeChatShareContent {
    data class Text(val text: String) : WeChatShareContent()

    data class Image(val bitmap: Bitmap? = null, val resourceId: Int? = null) : WeChatShareContent()

    data class WebPage(
        val url: String,
        val title: String,
        val description: String? = null,
        val thumbBitmap: Bitmap? = null,
    ) : WeChatShareContent()
}
