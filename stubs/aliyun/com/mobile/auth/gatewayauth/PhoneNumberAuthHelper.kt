/*
 * Stand-in for the Aliyun phone-number auth SDK's PhoneNumberAuthHelper (one-tap sign-in with the
 * SIM's own number), which no Maven repository serves. Only the members the app calls.
 *
 * The real SDK asks the carrier for a token for the SIM's number. Here the number is the device's
 * own (TelephonyManager.getLine1Number, which Robolectric's shadow plays in tests) and the token is
 * "ali-<phone>", which the stand-in backend accepts for one-tap login. The auth page is a dialog
 * with the masked number, the login button, the privacy checkbox, the "other number" switch and
 * the app's registered views. Codes as the SDK reports them: 600001 page shown, 600000 token,
 * 700001 switch to another way, 600007 no SIM number, 600017 no SDK secret.
 */
package com.mobile.auth.gatewayauth

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.telephony.TelephonyManager
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.UUID
import org.json.JSONObject

class PhoneNumberAuthHelper private constructor(private val listener: TokenResultListener) {
    private var secret: String? = null
    private var uiConfig = AuthUIConfig.Builder().create()
    private val registeredViews = mutableListOf<AuthRegisterViewConfig>()
    private var page: Dialog? = null
    private var checkBox: CheckBox? = null

    fun setAuthSDKInfo(secret: String) {
        this.secret = secret
    }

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
        if (secret.isNullOrBlank()) return listener.onTokenFailed(result("600017", "AppID、Appkey解析失败", vendor))
        if (phone.isBlank()) return listener.onTokenFailed(result("600007", "未检测到sim卡", vendor))

        val config = uiConfig.builder
        fun drawable(name: String?) =
            name?.let { context.resources.getIdentifier(it, "drawable", context.packageName) }?.takeIf { it != 0 }
        fun TextView.style(color: Int, sizeDp: Int, face: Typeface?) {
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp.toFloat())
            face?.let { typeface = it }
        }

        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            drawable(config.pageBackgroundPath)?.let { setBackgroundResource(it) }
        }
        drawable(config.logoImgPath)?.let { logo -> body.addView(ImageView(context).apply { setImageResource(logo) }) }
        body.addView(TextView(context).apply {
            text = if (phone.length == 11) phone.replaceRange(3, 7, "****") else phone
            style(config.numberColor, config.numberSizeDp, config.numberTypeface)
        })
        body.addView(Button(context).apply {
            text = config.logBtnText
            style(config.logBtnTextColor, config.logBtnTextSizeDp, config.logBtnTypeface)
            drawable(config.logBtnBackgroundPath)?.let { setBackgroundResource(it) }
            setOnClickListener {
                if (queryCheckBoxIsChecked() || config.checkboxHidden) {
                    listener.onTokenSuccess(result("600000", "获取token成功", vendor, token = "ali-$phone"))
                } else {
                    Toast.makeText(context, "请先阅读并同意服务条款", Toast.LENGTH_SHORT).show()
                }
            }
        })
        if (!config.switchAccHidden) {
            body.addView(TextView(context).apply {
                text = config.switchAccText
                style(config.switchAccTextColor, config.switchAccTextSizeDp, null)
                setOnClickListener { listener.onTokenFailed(result("700001", "用户切换其他登录方式", vendor)) }
            })
        }
        registeredViews.forEach { registered ->
            val view = registered.view ?: return@forEach
            (view.parent as? ViewGroup)?.removeView(view)
            registered.customInterface?.let { custom -> view.setOnClickListener { custom.onClick(context) } }
            body.addView(view)
        }
        checkBox = CheckBox(context).apply {
            text = "我已阅读并同意《中国移动认证服务条款》"
            isChecked = config.privacyState
            if (config.checkboxHidden) visibility = android.view.View.GONE
        }
        body.addView(checkBox)

        page?.dismiss()
        page = Dialog(context).apply {
            setContentView(body)
            setCancelable(false)
            if (config.dialogBottom) window?.setGravity(Gravity.BOTTOM)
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
