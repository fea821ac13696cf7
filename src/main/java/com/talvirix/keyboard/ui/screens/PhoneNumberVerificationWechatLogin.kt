/*
 * Runs WeChat sign-in: gets an authorization code from the WeChat repository and exchanges it with
 * the auth service. Then it either stores the session and opens Main, or keeps the WeChat profile
 * and reopens phone verification for binding.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import android.util.Log
import androidx.navigation.NavHostController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.auth.PendingWechatBindData
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.repository.WeChatLoginFailure
import com.talvirix.keyboard.repository.WeChatLoginSuccess
import com.talvirix.keyboard.repository.WeChatManagerRepository
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.viewmodel.MainViewModel

internal suspend fun handleWechatLogin(
    context: Context,
    navController: NavHostController,
    viewModel: MainViewModel
) {
    when (val result = WeChatManagerRepository.login(context)) {
        is WeChatLoginFailure -> {
            Log.e("Auth", "微信登录失败: ${result.message}")
            KatipToast.showShort(context, result.message)
        }
        is WeChatLoginSuccess -> {
            Log.d("Auth", "微信登录成功")
            // A server-side failure shows the exception message, or the generic retry text when it
            // has none.
            ServiceLocator.authService.wechatLoginByCode(result.code)
                .onSuccess { data ->
                    if (data.isLoginSuccess) {
                        // Relies on isLoginSuccess meaning that token and user are both present.
                        AuthManager.saveToken(context, data.token!!)
                        // The user is saved first, then pushed into the shared user view model so
                        // other screens see them.
                        AuthManager.saveUser(context, data.user!!)
                        ServiceLocator.userViewModel.setUser(data.user)
                        navController.navigate(Screen.Main.route) {
                            // This runs while the navigation options are built, just before the
                            // navigation itself.
                            viewModel.switchToHome()
                            // Removing phone verification inclusively means Back from Main does
                            // not return to login.
                            popUpTo(Screen.PhoneNumberVerification.route) { inclusive = true }
                        }
                        KatipToast.showShort(context, R.string.toast_login_success)
                    } else if (data.needsPhoneForm()) {
                        // Keep the WeChat profile until the phone number is bound
                        PendingWechatBindData.set(data.openid!!, data.avatar, data.nickname)
                        // The route carries false and the openid; no back-stack entries are
                        // popped.
                        navController.navigate(
                            Screen.PhoneNumberVerification.createRoute(false, data.openid!!)
                        )
                    } else {
                        // Reached when login did not succeed and no phone form is needed.
                        KatipToast.showShort(context, "登录失败，请稍后重试")
                    }
                }
                .onFailure { e ->
                    KatipToast.showShort(context, e.message ?: "登录失败，请稍后重试")
                }
        }
    }
}
