/*
 * Opens the WeChat mini program named by a home ad card through WeChatManagerRepository. A failed
 * launch shows a short toast carrying its message. Any exception thrown during the launch is
 * swallowed, so callers never see an error.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import com.talvirix.keyboard.network.model.HomeAd
import com.talvirix.keyboard.repository.MiniProgramType
import com.talvirix.keyboard.repository.WeChatLaunchMiniProgramFailure
import com.talvirix.keyboard.repository.WeChatLaunchMiniProgramSuccess
import com.talvirix.keyboard.repository.WeChatManagerRepository
import com.talvirix.keyboard.ui.components.KatipToast

/** 광고 카드는 릴리스 미니프로그램만 사용 */
internal suspend fun launchWeChatMiniProgram(context: Context, ad: HomeAd) {
    try {
        when (
            val launchResult = WeChatManagerRepository.launchMiniProgram(
                context,
                ad.originalId.orEmpty(),
                ad.targetUrl,
                MiniProgramType.RELEASE,
            )
        ) {
            is WeChatLaunchMiniProgramSuccess -> Unit
            is WeChatLaunchMiniProgramFailure -> if (launchResult.message.isNotEmpty()) {
                // A failure with an empty message shows no toast.
                KatipToast.showShort(context, launchResult.message)
            }
        }
    } catch (_: Exception) {
    }
}
