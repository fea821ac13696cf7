/*
 * Opens a WeChat mini program named by the userName extra, with an optional path extra, by passing
 * both to WeChatManagerRepository. It first checks that the privacy agreement has been accepted
 * and sends the user to MainActivity if not. The activity finishes on every path and shows nothing
 * but toasts.
 */
package com.talvirix.keyboard

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.talvirix.keyboard.preference.AgreementPreference
import com.talvirix.keyboard.repository.WeChatLaunchMiniProgramFailure
import com.talvirix.keyboard.repository.WeChatManagerRepository

/**
 * 跳板 Activity
 * 从 Intent 中读取 userName 与 path，
 * 然后通过 WeChatManagerRepository 跳转到目标小程序。
 */
class WeChatBridgeActivity : ComponentActivity() {
    companion object {
        const val EXTRA_USER_NAME = "userName"
        const val EXTRA_PATH = "path"
        private const val TAG = "WeChatBridge"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val userName = intent.getStringExtra(EXTRA_USER_NAME)

        // Without a target mini program there is nothing to open, so the activity finishes
        // silently.
        if (userName.isNullOrBlank()) {
            finish()
            return
        }

        // Path may be null and is passed on unchanged.
        val path = intent.getStringExtra(EXTRA_PATH)

        // Gate: check privacy consent before allowing WeChat launch
        if (!AgreementPreference.hasAgreed(this)) {
            Toast.makeText(this, R.string.wechat_privacy_consent_required, Toast.LENGTH_SHORT).show()
            // No launch is attempted without consent.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        // 使用 WeChatManagerRepository 从输入法启动小程序
        try {
            val result = WeChatManagerRepository.launchMiniProgramFromIme(
                context = this,
                userName = userName,
                path = path
            )
            // Only a failure result is shown, using its message as the toast text.
            if (result is WeChatLaunchMiniProgramFailure) {
                Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Exceptions are only logged, and execution falls through to finish.
            Log.e(TAG, "Failed to launch mini program: $userName", e)
        }

        finish()
    }
}
