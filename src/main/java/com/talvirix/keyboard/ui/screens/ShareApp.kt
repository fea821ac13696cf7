/*
 * Shares the app through WeChat as a web page whose title and description are both the app name.
 * Success brings no feedback, and a failure shows a toast only when its message is non-empty, so a
 * failure with a blank message stays silent.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import com.talvirix.keyboard.repository.WeChatManagerRepository
import com.talvirix.keyboard.repository.WeChatShareContent
import com.talvirix.keyboard.repository.WeChatShareFailure
import com.talvirix.keyboard.ui.components.KatipToast

internal suspend fun shareApp(context: Context, shareUrl: String, appName: String) {
    val content = WeChatShareContent.WebPage(
        url = shareUrl,
        title = appName,
        description = appName
    )
    val result = WeChatManagerRepository.share(context, content)
    if (result is WeChatShareFailure) {
        if (result.message.isNotEmpty()) {
            KatipToast.showShort(context, result.message)
        }
    }
}
