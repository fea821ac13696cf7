/*
 * Stand-in for the Aliyun phone-number auth SDK's AuthUIConfig. The stand-in page (see
 * PhoneNumberAuthHelper) uses the texts, colours, sizes, typefaces, the images named by resource
 * name and the checkbox settings; offsets, dialog size and status-bar settings only matter to the
 * SDK's own page layout and are accepted without effect.
 */
package com.mobile.auth.gatewayauth

import android.graphics.Color
import android.graphics.Typeface

class AuthUIConfig private constructor(internal val builder: Builder) {
    class Builder {
        internal var logoImgPath: String? = null
        internal var sloganHidden = true
        internal var numberColor = Color.BLACK
        internal var numberSizeDp = 24
        internal var numberTypeface: Typeface? = null
        internal var logBtnText = "本机号码一键登录"
        internal var logBtnTextColor = Color.WHITE
        internal var logBtnTextSizeDp = 18
        internal var logBtnTypeface: Typeface? = null
        internal var logBtnBackgroundPath: String? = null
        internal var switchAccText = "切换到其他方式"
        internal var switchAccHidden = false
        internal var switchAccTextColor = Color.GRAY
        internal var switchAccTextSizeDp = 13
        internal var checkboxHidden = false
        internal var privacyState = false
        internal var pageBackgroundPath: String? = null
        internal var dialogBottom = false

        fun setLogoImgPath(path: String) = apply { logoImgPath = path }
        fun setSloganHidden(hidden: Boolean) = apply { sloganHidden = hidden }
        fun setNumberColor(color: Int) = apply { numberColor = color }
        fun setNumberSizeDp(size: Int) = apply { numberSizeDp = size }
        fun setNumberTypeface(typeface: Typeface) = apply { numberTypeface = typeface }
        fun setLogBtnText(text: String) = apply { logBtnText = text }
        fun setLogBtnTextColor(color: Int) = apply { logBtnTextColor = color }
        fun setLogBtnTextSizeDp(size: Int) = apply { logBtnTextSizeDp = size }
        fun setLogBtnTypeface(typeface: Typeface) = apply { logBtnTypeface = typeface }
        fun setLogBtnBackgroundPath(path: String) = apply { logBtnBackgroundPath = path }
        fun setSwitchAccText(text: String) = apply { switchAccText = text }
        fun setSwitchAccHidden(hidden: Boolean) = apply { switchAccHidden = hidden }
        fun setSwitchAccTextColor(color: Int) = apply { switchAccTextColor = color }
        fun setSwitchAccTextSizeDp(size: Int) = apply { switchAccTextSizeDp = size }
        fun setCheckboxHidden(hidden: Boolean) = apply { checkboxHidden = hidden }
        fun setPrivacyState(checked: Boolean) = apply { privacyState = checked }
        fun setPageBackgroundPath(path: String) = apply { pageBackgroundPath = path }
        fun setDialogBottom(bottom: Boolean) = apply { dialogBottom = bottom }

        // Layout of the SDK's own page: accepted, no effect on the stand-in page.
        fun setNavHidden(hidden: Boolean) = this
        fun setStatusBarHidden(hidden: Boolean) = this
        fun setStatusBarColor(color: Int) = this
        fun setLightColor(light: Boolean) = this
        fun setStatusBarUIFlag(flag: Int) = this
        fun setSloganTypeface(typeface: Typeface) = this
        fun setSloganTextSizeDp(size: Int) = this
        fun setSwitchTypeface(typeface: Typeface) = this
        fun setProtocolTypeface(typeface: Typeface) = this
        fun setLogBtnWidth(width: Int) = this
        fun setLogBtnHeight(height: Int) = this
        fun setDialogWidth(width: Int) = this
        fun setDialogHeight(height: Int) = this
        fun setLogoWidth(width: Int) = this
        fun setLogoHeight(height: Int) = this
        fun setLogoOffsetY(offset: Int) = this
        fun setSloganOffsetY(offset: Int) = this
        fun setNumFieldOffsetY(offset: Int) = this
        fun setLogBtnOffsetY(offset: Int) = this
        fun setSwitchOffsetY(offset: Int) = this
        fun setPrivacyOffsetY_B(offset: Int) = this

        fun create() = AuthUIConfig(this)
    }
}
