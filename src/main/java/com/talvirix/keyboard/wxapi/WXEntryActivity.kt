/*
 * Handles results sent back to the app by the WeChat SDK. Each incoming intent, whether it arrives
 * in onCreate or onNewIntent, goes to WeChatManagerRepository.handleIntent with this activity as
 * the event handler. The activity finishes if the intent is not handled, and otherwise finishes
 * once onResp has forwarded the response.
 */
package com.talvirix.keyboard.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.repository.WeChatManagerRepository
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun attachBaseContext(newBase: Context) {
        val languageManager = LanguageManager.getInstance(newBase)
        // Wraps the base context before calling super, so that resources use the language chosen
        // by LanguageManager.
        super.attachBaseContext(languageManager.applyLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val handled = WeChatManagerRepository.handleIntent(this, intent, this)
        if (!handled) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return the new intent, not the one that first started the
        // activity.
        setIntent(intent)

        val handled = WeChatManagerRepository.handleIntent(this, intent, this)
        if (!handled) {
            finish()
        }
    }

    /**
     * Requests are ignored and do not finish the activity.
     */
    override fun onReq(baseReq: BaseReq?) {

    }

    override fun onResp(baseResp: BaseResp?) {
        println("onResp------------------")
        println(baseResp)
        println("onResp------------------")
        WeChatManagerRepository.handleWeChatResponse(baseResp)
        finish()
    }
}
