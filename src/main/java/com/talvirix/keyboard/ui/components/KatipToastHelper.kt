/*
 * Wraps KatipToast with a stored context, so callers pass only a message or a string resource id.
 * Each method forwards to the KatipToast overload with the same duration.
 */
package com.talvirix.keyboard.ui.components

import android.content.Context
import androidx.annotation.StringRes

/**
 * KatipToast 类实例版本
 */
class KatipToastHelper(private val context: Context) {

    /**
     * 显示短时间 Toast
     */
    fun showShort(message: String) {
        KatipToast.showShort(context, message)
    }

    /**
     * 显示长时间 Toast
     */
    fun showLong(message: String) {
        KatipToast.showLong(context, message)
    }

    /**
     * 显示短时间 Toast（使用字符串资源）
     */
    fun showShort(@StringRes resId: Int) {
        KatipToast.showShort(context, resId)
    }

    /**
     * 显示长时间 Toast（使用字符串资源）
     */
    fun showLong(@StringRes resId: Int) {
        KatipToast.showLong(context, resId)
    }
}
