package com.talvirix.keyboard.analytics

import android.content.Context
import com.umeng.analytics.MobclickAgent

/**
 * 友盟统计工具类
 *
 * 封装 MobclickAgent SDK 的事件、页面上报能力。
 * 所有方法均为 SDK 直接代理，调用方无需关心 SDK 内部细节。
 */
object UmengAnalytics {

    /**
     * 上报事件（无参数）
     *
     * @param context 应用 Context
     * @param eventId 事件标识
     */
    fun onEvent(context: Context, eventId: String) {
        // Passes straight through to MobclickAgent with no extra checks.
        MobclickAgent.onEvent(context, eventId)
    }

    /**
     * 上报事件（带 Key-Value 参数）
     *
     * @param context 应用 Context
     * @param eventId 事件标识
     * @param params  自定义参数 Map（Key-Value 对）
     */
    fun onEvent(context: Context, eventId: String, params: Map<String, String>) {
        // The params map goes to the SDK as is. No keys or values are validated here.
        MobclickAgent.onEvent(context, eventId, params)
    }

    /**
     * 页面统计开始
     *
     * @param pageName 页面名称
     */
    fun onPageStart(pageName: String) {
        MobclickAgent.onPageStart(pageName)
    }

    /**
     * 页面统计结束
     *
     * @param pageName 页面名称（必须与 onPageStart 配对）
     */
    fun onPageEnd(pageName: String) {
        MobclickAgent.onPageEnd(pageName)
    }

}
