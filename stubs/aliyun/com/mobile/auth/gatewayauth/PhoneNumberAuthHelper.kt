/*
 * Stand-in for the Aliyun phone-number auth SDK's PhoneNumberAuthHelper (one-tap sign-in with the
 * SIM's own number), which no Maven repository serves. Only the members the app calls.
 *
 * The real SDK asks the carrier for a token for the SIM's number. Here the number is the device's
 * own (TelephonyManager.getLine1Number, which Robolectric's shadow plays in tests) and the token is
 * "ali-<phone>", which the stand-in backend accepts for one-tap login. The auth page is a plain
 * dialog: the number, a button that signs in with it, a button for another number, the app's
 * registered views (its WeChat icon) and the checkbox the app queries. Codes as the SDK reports
 * them: 600001 page shown, 600000 token, 700001 switch to another way, 600007 no SIM number.
 */
package com.mobile.auth.gatewayauth

import android.app.Dialog
import android.content.Context
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import java.util.UUID
import org.json.JSONObject

class PhoneNumberAuthHelper private constructor(private val listener: TokenResultListener) {
    private var uiConfig = AuthUIConfig.Builder().create()
    private val registeredViews = mutableListOf<AuthRegisterViewConfig>()
    private var page: Dialog? = null
    private var checkBox: CheckBox? = null

    // No carrier to ask here, so no secret to pass on.
    fun setAuthSDKInfo(secret: String) = Unit

    fun setAuthUIConfig(config: AuthUIConfig) {
        uiConfig = config
    }

    fun removeAuthRegisterViewConfig() = registeredViews.clear()

    fun addAuthRegistViewConfig(id: String, config: AuthRegisterViewConfig) {
        registeredViews += config
    }

    fun queryCheckBoxIsChecked(): Boolean = checkBox?.isChecked == true

    // Day/night and navigation-bar styling of the SDK's own page: no effect on the stand-in page.
    fun setAuthPageUseDayLight(dayLight: Boolean) = Unit
    fun keepAllPageHideNavigationBar() = Unit

    /** Shows the auth page for the SIM's number; the token comes when the user taps login. */
    fun getLoginToken(context: Context, timeoutMillis: Int) {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val phone = runCatching { telephony.line1Number }.getOrNull().orEmpty().removePrefix("+86")
        val vendor = telephony.simOperatorName.orEmpty()
        if (phone.isBlank()) return listener.onTokenFailed(result("600007", "未检测到sim卡", vendor))

        val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        body.addView(TextView(context).apply { text = phone })
        body.addView(Button(context).apply {
            text = uiConfig.values["logBtnText"] as? String
            setOnClickListener { listener.onTokenSuccess(result("600000", "获取token成功", vendor, token = "ali-$phone")) }
        })
        body.addView(Button(context).apply {
            text = uiConfig.values["switchAccText"] as? String
            setOnClickListener { listener.onTokenFailed(result("700001", "用户切换其他登录方式", vendor)) }
        })
        registeredViews.forEach { registered ->
            val view = registered.view ?: return@forEach
            (view.parent as? ViewGroup)?.removeView(view)
            body.addView(view)
        }
        checkBox = CheckBox(context).apply {
            text = "我已阅读并同意《中国移动认证服务条款》"
            isChecked = uiConfig.values["privacyState"] == true
        }
        body.addView(checkBox)

        page?.dismiss()
        page = Dialog(context).apply {
            setContentView(body)
            setCancelable(false)
            show()
        }
        listener.onTokenSuccess(result("600001", "唤起授权页成功", vendor))
    }

    fun quitLoginPage() {
        page?.dismiss()
        page = null
    }

    private fun result(code: String, msg: String, vendor: String, token: String? = null): String =
        JSONObject()
            .put("code", code)
            .put("msg", msg)
            .put("requestCode", 0)
            .put("requestId", UUID.randomUUID().toString())
            .put("vendorName", vendor)
            .put("carrierFailedResultData", "")
            .apply { if (token != null) put("token", token) }
            .toString()

    companion object {
        @JvmStatic
        fun getInstance(context: Context, listener: TokenResultListener) = PhoneNumberAuthHelper(listener)
    }
}
