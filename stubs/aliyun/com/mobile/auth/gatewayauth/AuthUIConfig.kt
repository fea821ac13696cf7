/*
 * Stand-in for the Aliyun phone-number auth SDK's AuthUIConfig, with the setters the app calls.
 * Each setter keeps its value; the stand-in page (see PhoneNumberAuthHelper) shows the two button
 * texts and the checkbox's first state, and leaves the styling and layout to the SDK's own page.
 */
package com.mobile.auth.gatewayauth

import android.graphics.Typeface

class AuthUIConfig private constructor(internal val values: Map<String, Any>) {
    class Builder {
        private val values = mutableMapOf<String, Any>()

        private fun keep(name: String, value: Any) = apply { values[name] = value }

        fun setNavHidden(hidden: Boolean) = keep("navHidden", hidden)
        fun setStatusBarHidden(hidden: Boolean) = keep("statusBarHidden", hidden)
        fun setStatusBarColor(color: Int) = keep("statusBarColor", color)
        fun setLightColor(light: Boolean) = keep("lightColor", light)
        fun setStatusBarUIFlag(flag: Int) = keep("statusBarUIFlag", flag)
        fun setLogoImgPath(path: String) = keep("logoImgPath", path)
        fun setLogoWidth(width: Int) = keep("logoWidth", width)
        fun setLogoHeight(height: Int) = keep("logoHeight", height)
        fun setLogoOffsetY(offset: Int) = keep("logoOffsetY", offset)
        fun setSloganHidden(hidden: Boolean) = keep("sloganHidden", hidden)
        fun setSloganTypeface(typeface: Typeface) = keep("sloganTypeface", typeface)
        fun setSloganTextSizeDp(size: Int) = keep("sloganTextSizeDp", size)
        fun setSloganOffsetY(offset: Int) = keep("sloganOffsetY", offset)
        fun setNumberColor(color: Int) = keep("numberColor", color)
        fun setNumberSizeDp(size: Int) = keep("numberSizeDp", size)
        fun setNumberTypeface(typeface: Typeface) = keep("numberTypeface", typeface)
        fun setNumFieldOffsetY(offset: Int) = keep("numFieldOffsetY", offset)
        fun setLogBtnText(text: String) = keep("logBtnText", text)
        fun setLogBtnTextColor(color: Int) = keep("logBtnTextColor", color)
        fun setLogBtnTextSizeDp(size: Int) = keep("logBtnTextSizeDp", size)
        fun setLogBtnTypeface(typeface: Typeface) = keep("logBtnTypeface", typeface)
        fun setLogBtnBackgroundPath(path: String) = keep("logBtnBackgroundPath", path)
        fun setLogBtnWidth(width: Int) = keep("logBtnWidth", width)
        fun setLogBtnHeight(height: Int) = keep("logBtnHeight", height)
        fun setLogBtnOffsetY(offset: Int) = keep("logBtnOffsetY", offset)
        fun setSwitchAccText(text: String) = keep("switchAccText", text)
        fun setSwitchAccHidden(hidden: Boolean) = keep("switchAccHidden", hidden)
        fun setSwitchAccTextColor(color: Int) = keep("switchAccTextColor", color)
        fun setSwitchAccTextSizeDp(size: Int) = keep("switchAccTextSizeDp", size)
        fun setSwitchTypeface(typeface: Typeface) = keep("switchTypeface", typeface)
        fun setSwitchOffsetY(offset: Int) = keep("switchOffsetY", offset)
        fun setCheckboxHidden(hidden: Boolean) = keep("checkboxHidden", hidden)
        fun setPrivacyState(checked: Boolean) = keep("privacyState", checked)
        fun setProtocolTypeface(typeface: Typeface) = keep("protocolTypeface", typeface)
        fun setPrivacyOffsetY_B(offset: Int) = keep("privacyOffsetY_B", offset)
        fun setPageBackgroundPath(path: String) = keep("pageBackgroundPath", path)
        fun setDialogWidth(width: Int) = keep("dialogWidth", width)
        fun setDialogHeight(height: Int) = keep("dialogHeight", height)
        fun setDialogBottom(bottom: Boolean) = keep("dialogBottom", bottom)

        fun create() = AuthUIConfig(values.toMap())
    }
}
