package com.talvirix.keyboard.auth

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.network.model.User
import com.talvirix.keyboard.repository.AuthAliYunPhoneRepository
import com.talvirix.keyboard.repository.WeChatLoginFailure
import com.talvirix.keyboard.repository.WeChatLoginSuccess
import com.talvirix.keyboard.repository.WeChatManagerRepository
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.viewmodel.UserViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 登录入口：先打开本机号码一键登录页（阿里云号码认证）。用户在页上可改用其他手机号（短信登录页）
 * 或微信登录。登录成功的用户写入 userViewModel，观察它的界面随之刷新。
 * 流程跑在 userViewModel 的作用域里，界面重组或离开不会打断它。
 */
class LoginLauncherState(
    private val context: Context,
    private val navController: NavController,
    private val userViewModel: UserViewModel,
) {
    /** 从点击登录到流程结束（含授权页打开期间）为 true，期间登录入口不再响应。 */
    var isLoginInProgress by mutableStateOf(false)
        private set

    /** 授权页出现之前、以及拿到凭证向后端登录期间为 true，用于显示加载层。 */
    var showAuthLoading by mutableStateOf(false)
        private set

    private val aliYunRepository = AuthAliYunPhoneRepository()

    fun launch() {
        if (isLoginInProgress) return
        isLoginInProgress = true
        showAuthLoading = true
        userViewModel.viewModelScope.launch {
            try {
                val response = aliYunRepository.getLoginToken(context, ALIYUN_AUTH_SECRET, useDialog = true) {
                    // 600001：授权页已显示，加载层让位给它
                    showAuthLoading = false
                }
                showAuthLoading = true
                when (response.code) {
                    "600000" -> ServiceLocator.authService.aliPhoneLogin(response.token!!)
                        .onSuccess { onLoggedIn(it.user) }
                        .onFailure { showFailure(it.message) }
                    "wechat" -> loginWithWeChat()
                    // 700001：用户点了"其他手机号登录"
                    else -> openPhoneLogin()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 一键登录不可用（如没有 SIM 卡）时改用短信登录
                openPhoneLogin()
            } finally {
                isLoginInProgress = false
                showAuthLoading = false
            }
        }
    }

    private suspend fun loginWithWeChat() {
        when (val result = WeChatManagerRepository.login(context)) {
            is WeChatLoginFailure -> if (result.message.isNotEmpty()) KatipToast.showShort(context, result.message)
            is WeChatLoginSuccess -> ServiceLocator.authService.wechatLoginByCode(result.code)
                .onSuccess { data ->
                    if (data.isLoginSuccess) {
                        // 只有这条登录接口不在 AuthService 里保存会话
                        AuthManager.saveToken(context, data.token!!)
                        AuthManager.saveUser(context, data.user!!)
                        onLoggedIn(data.user)
                    } else if (data.needsPhoneForm()) {
                        // 新微信用户先绑定手机号，头像昵称留到注册时用
                        PendingWechatBindData.set(data.openid!!, data.avatar, data.nickname)
                        navController.navigate(Screen.PhoneNumberVerification.createRoute(false, data.openid))
                    }
                }
                .onFailure { showFailure(it.message) }
        }
    }

    private fun onLoggedIn(user: User) {
        userViewModel.setUser(user)
        KatipToast.showShort(context, R.string.toast_login_success)
    }

    private fun openPhoneLogin() {
        navController.navigate(Screen.PhoneNumberVerification.createRoute(false))
    }

    private fun showFailure(message: String?) {
        KatipToast.showShort(context, message ?: context.getString(R.string.toast_login_failed))
    }

    private companion object {
        /** 阿里云号码认证的 SDK 秘钥（占位，与其他第三方凭证一样不在代码里）。 */
        const val ALIYUN_AUTH_SECRET = "YOUR_ALIYUN_AUTH_SECRET"
    }
}
