/*
 * Stand-in for the Aliyun phone-number auth SDK's AuthRegisterViewConfig: a view of the app's own
 * that the auth page shows below its controls (here the WeChat login icon).
 */
package com.mobile.auth.gatewayauth

import android.content.Context
import android.view.View

fun interface CustomInterface {
    fun onClick(context: Context)
}

class AuthRegisterViewConfig private constructor(
    internal val view: View?,
    internal val rootViewId: Int,
    internal val customInterface: CustomInterface?,
) {
    class Builder {
        private var view: View? = null
        private var rootViewId = 0
        private var customInterface: CustomInterface? = null

        fun setView(view: View) = apply { this.view = view }
        fun setRootViewId(id: Int) = apply { rootViewId = id }
        fun setCustomInterface(customInterface: CustomInterface) = apply { this.customInterface = customInterface }
        fun build() = AuthRegisterViewConfig(view, rootViewId, customInterface)
    }
}
