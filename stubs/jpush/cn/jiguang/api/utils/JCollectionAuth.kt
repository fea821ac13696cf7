/*
 * Stand-in for the JPush SDK's cn.jiguang.api.utils.JCollectionAuth (not served by any Maven
 * repository): the privacy-consent switch. Without consent the stand-in JPushInterface.init stays
 * idle; the other two switches are only kept.
 */
package cn.jiguang.api.utils

import android.content.Context
import cn.jpush.android.api.JPushInterface

object JCollectionAuth {
    fun setAuth(context: Context, auth: Boolean) = JPushInterface.setFlag(context, JPushInterface.KEY_AUTH, auth)
    fun enableAutoWakeup(context: Context, enabled: Boolean) = JPushInterface.setFlag(context, "auto_wakeup", enabled)
    fun enableAppTerminate(context: Context, enabled: Boolean) = JPushInterface.setFlag(context, "app_terminate", enabled)
}
