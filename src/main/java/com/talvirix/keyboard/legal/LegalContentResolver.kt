package com.talvirix.keyboard.legal

import android.net.Uri

/**
 * 把系统配置里的第三方 SDK 说明变成 WebView 能打开的地址。
 */
object LegalContentResolver {
    /** Shown when the server gives no value, like the About screen's official-site fallback. */
    private const val FALLBACK_URL = "https://www.app.example/"

    /**
     * The config holds either a page URL or the HTML text itself; HTML is wrapped in a data: URL.
     * Never null: a missing value gives the fallback page.
     */
    fun resolveThirdPartySdkUrl(configValue: String?): String {
        val value = configValue?.trim().orEmpty()
        return when {
            value.isEmpty() -> FALLBACK_URL
            value.startsWith("http://") || value.startsWith("https://") -> value
            else -> "data:text/html;charset=utf-8," + Uri.encode(value)
        }
    }
}
