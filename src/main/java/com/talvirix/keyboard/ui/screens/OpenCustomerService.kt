/*
 * Asks WeChatManagerRepository to open a WeChat customer service chat for a fixed corp id and URL.
 * On failure it shows a short toast that joins a localized failure text with the failure's
 * message; on success it does nothing further.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import com.talvirix.keyboard.R
import com.talvirix.keyboard.repository.WeChatManagerRepository
import com.talvirix.keyboard.repository.WeChatOpenCustomerServiceFailure
import com.talvirix.keyboard.repository.WeChatOpenCustomerServiceSuccess
import com.talvirix.keyboard.ui.components.KatipToast

internal suspend fun openCustomerService(context: Context) {
    val result = WeChatManagerRepository.openCustomerService(
        context = context,
        corpId = "YOUR_CORP_ID",
        url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"
    )
    when (result) {
        is WeChatOpenCustomerServiceSuccess -> Unit
        is WeChatOpenCustomerServiceFailure -> KatipToast.showShort(
            context,
            "${context.getString(R.string.toast_open_customer_service_failed)}: ${result.message}"
        )
    }
}
