package com.talvirix.keyboard.service

import android.content.Context
import android.util.Log
import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.network.request.UserInputRecordRequest
import com.talvirix.keyboard.preference.AgreementPreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 记录键盘上屏的文字（如语音输入结果）。不阻塞上屏，失败只记日志；
 * 未同意隐私协议时不上报。
 */
class UserInputRecordService(
    private val apiService: ApiService,
    private val context: Context,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun recordCommit(source: String, action: String, text: String) {
        if (text.isBlank() || !AgreementPreference.hasAgreed(context)) return
        scope.launch {
            try {
                apiService.recordUserInput(UserInputRecordRequest(source, action, text))
            } catch (e: Exception) {
                Log.w(TAG, "Failed to record user input", e)
            }
        }
    }

    companion object {
        private const val TAG = "UserInputRecordService"
    }
}
