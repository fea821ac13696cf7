/*
 * Runs a phone-number one-tap login through PhoneNumberAuthHelper and turns its callbacks into one
 * suspending result. getLoginToken first closes any open page, then registers a result listener
 * and sets the secret. It then builds a fullscreen or bottom-dialog UI config, adds a custom
 * WeChat icon view, and starts the SDK request. The continuation is finished by the listener, by
 * an icon click, or by an exception thrown while starting. The helper field is replaced on every
 * call, and quitLoginPage acts on whichever instance it holds last.
 */
package com.talvirix.keyboard.repository

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import com.talvirix.keyboard.R
import com.talvirix.keyboard.network.model.AliPhoneTokenResponse
import com.talvirix.keyboard.ui.components.KatipToast
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json

class AuthAliYunPhoneRepository {
    private var helper: PhoneNumberAuthHelper? = null



    /**
     * Resumes normally with the SDK response for code 600000 with a token, or for 700001 from the
     * failure callback. It also resumes with a synthetic "wechat" response when the icon is
     * clicked. Other failures raise exceptions.
     */
    suspend fun getLoginToken(
        context: Context,
        secret: String,
        timeoutMillis: Long = 10000,
        useDialog: Boolean = false,
        onAuthPageShown: (() -> Unit)? = null
    ): AliPhoneTokenResponse = suspendCancellableCoroutine { continuation ->
        // 显示授权页之前先关闭已有的授权页
        quitLoginPage()

        // 初始化登录认证管理器
        helper = PhoneNumberAuthHelper.getInstance(context, object : TokenResultListener {
            // Code "600001" only calls onAuthPageShown and leaves the continuation pending. Codes
            // other than it and "600000" are ignored here.
            override fun onTokenSuccess(jsonString: String) {
                println("TokenResultListener onTokenSuccess")
                // 处理成功的响应
                val tokenResponse = Json.decodeFromString<AliPhoneTokenResponse>(jsonString)
                // 处理成功的 token 响应
                if (tokenResponse.code == "600001") {
                    onAuthPageShown?.invoke()
                } else if (tokenResponse.code == "600000") {
                    val token = tokenResponse.token
                    if (token != null) {
                        continuation.resume(tokenResponse)
                    } else {
                        continuation.resumeWithException(IllegalStateException("Token missing in response"))
                    }
                    // 获取token后关闭授权页
                    quitLoginPage()
                }
            }

            override fun onTokenFailed(jsonString: String) {
                // 处理失败的响应
                val tokenResponse = Json.decodeFromString<AliPhoneTokenResponse>(jsonString)
                println("onTokenFailed jsonString: $jsonString")
                // 解析 jsonString 中的错误信息
                if (tokenResponse.code == "700001") {
                    continuation.resume(tokenResponse)
                    quitLoginPage()

                }
                if (!continuation.isCompleted) {
                    val exception = RuntimeException("认证失败: ${tokenResponse.msg}")
                    continuation.resumeWithException(exception)
                    quitLoginPage()
                }

            }
        })

        // 设置 SDK 秘钥
        helper?.setAuthSDKInfo(secret)


        // If the custom font cannot be loaded, the default typeface is used.
        val customTypeface = ResourcesCompat.getFont(
            context,
            R.font.ukijekran
        )?: Typeface.DEFAULT

        // 配置 UI
        val displayMetrics = context.resources.displayMetrics
        val density = displayMetrics.density
        // Pixels are converted to dp and truncated; for example, 1080 px at density 2.75 gives 392
        // dp.
        val screenWidthDp = (displayMetrics.widthPixels / density).toInt()
        val screenHeightDp = (displayMetrics.heightPixels / density).toInt()
        // The height is computed on every call, but only dialog mode uses it.
        val dialogHeightDp = AliYunAuthDialogLayoutSpec.dialogHeightForScreen(screenHeightDp)

        val uiConfigBuilder = AuthUIConfig.Builder()
            .setNavHidden(true)  // 隐藏导航栏
            .setStatusBarHidden(false)
            .setStatusBarColor(Color.WHITE)

            .setLightColor(true)
            .setLogoImgPath("img")  // 弹窗设置 logo 图片路径
            .setSloganHidden(false)
            .setSloganTypeface(customTypeface)
            .setNumberColor(0xFF121212.toInt())   //电话号码
            .setNumberSizeDp(if (useDialog) 36 else 48)
            .setNumberTypeface(customTypeface)
            .setLogBtnText(context.getString(R.string.phone_number_login))
            .setLogBtnTypeface(customTypeface)
            .setLogBtnTextColor(Color.WHITE)
            .setLogBtnTextSizeDp(if (useDialog) 18 else 22)
            .setLogBtnWidth(if (useDialog) (screenWidthDp - 60) else 285)
            .setLogBtnHeight(if (useDialog) 48 else 55)
            .setLogBtnBackgroundPath("login_btn_bg")
            .setSwitchAccText(context.getString(R.string.other_phone_number_login))
            .setSwitchAccHidden(false)
            .setSwitchAccTextColor(0xFFB2BAC7.toInt())
            .setSwitchAccTextSizeDp(if (useDialog) 13 else 15)
            .setSwitchTypeface(customTypeface)
            .setCheckboxHidden(false)  // 显示同意隐私政策的复选框
            .setPrivacyState(false)  // 默认不选中同意隐私政策复选框
            .setProtocolTypeface(customTypeface)
            .setPageBackgroundPath("page_background")

        // The switch offset of 215 here equals the default switchOffsetYDp in
        // AliYunAuthDialogLayoutSpec.dialog, which positions the icon below it. Change both
        // together.
        if (useDialog) {
            // 弹窗模式配置
            uiConfigBuilder
                .setDialogWidth(screenWidthDp)
                .setDialogHeight(dialogHeightDp)
                .setDialogBottom(true) // 弹窗靠底部显示
                .setStatusBarUIFlag(0)
                .setLogoWidth(50)
                .setLogoHeight(50)
                .setLogoOffsetY(15) // logo region starts near the top
                .setSloganOffsetY(75) // slogan below logo
                .setSloganTextSizeDp(10)
                .setNumFieldOffsetY(95) // phone number field
                .setLogBtnOffsetY(155) // login button
                .setSwitchOffsetY(215) // switch button
                .setPrivacyOffsetY_B(10) // privacy bottom spacing
        } else {
            // 全屏模式配置
            uiConfigBuilder.setStatusBarUIFlag(1024)
        }

        val uiConfig = uiConfigBuilder.create()
        helper?.setAuthUIConfig(uiConfig)

        // Clears earlier custom view configs before the icon container is registered.
        helper?.removeAuthRegisterViewConfig()

        val dialogLayoutSpec = if (useDialog) {
            AliYunAuthDialogLayoutSpec.dialog(dialogHeightDp)
        } else {
            null
        }

        // wechat icon layout spec
        val wechatIconSizeDp = dialogLayoutSpec?.wechatIconSizeDp ?: 60

        val weChatLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Dialog mode takes the margin from the spec; fullscreen uses a fraction of the
                // screen height.
                topMargin = if (useDialog) {
                    dpToPx(context, dialogLayoutSpec!!.wechatIconTopMarginDp)
                } else {
                    calculateWeChatIconTopMargin(context)
                }
            }
        }

        val weChatIcon = ImageView(context).apply {
            setImageResource(R.drawable.wechat)
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(
                dpToPx(context, wechatIconSizeDp),
                dpToPx(context, wechatIconSizeDp),
            )
            // The flow finishes only when the privacy checkbox is checked. Otherwise a toast is
            // shown and the page stays open. The isCompleted guard stops a second resume.
            setOnClickListener {
                if (helper?.queryCheckBoxIsChecked() == true) {
                    if (!continuation.isCompleted) {
                        continuation.resume(AliPhoneTokenResponse("wechat", "wechat", "", 0, "", ""))
                    }
                    println("setOnClickListener")
                    quitLoginPage()
                } else {
                    KatipToast.showShort(context, R.string.toast_agree_policy)
                }
            }
        }

        weChatLayout.addView(weChatIcon)


        // The container is registered under "third_party_login" with root view id 0, and its
        // custom interface callback does nothing.
        helper?.addAuthRegistViewConfig(
            "third_party_login", AuthRegisterViewConfig.Builder()
                .setView(weChatLayout)
                .setRootViewId(0)
                .setCustomInterface { context ->
                }
                .build()
        )

        // Exceptions thrown while starting the request fail the continuation. The timeout is
        // narrowed to Int.
        try {
            helper?.setAuthPageUseDayLight(false)
            helper?.keepAllPageHideNavigationBar()
            // 调起授权页面
            helper?.getLoginToken(context, timeoutMillis.toInt())
        } catch (e: Exception) {
            if (!continuation.isCompleted) {
                continuation.resumeWithException(e)
            }
            quitLoginPage()
        }

        // Cancelling the caller's coroutine closes the authorization page.
        continuation.invokeOnCancellation {
            // 处理取消时的逻辑
            quitLoginPage()
        }
    }

    /**
     * Does nothing while no helper has been created.
     */
    fun quitLoginPage() {
        helper?.quitLoginPage()
    }
}
