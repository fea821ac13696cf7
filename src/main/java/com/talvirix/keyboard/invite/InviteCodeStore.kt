package com.talvirix.keyboard.invite

import android.content.Context
import android.content.SharedPreferences

/**
 * 邀请深链带来的邀请码（`ref` 参数），保存到下次登录/注册时随请求提交，成功后清除。
 */
object InviteCodeStore {
    private const val PREF_NAME = "invite_prefs"
    private const val KEY_CODE = "invite_code"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun save(context: Context, code: String) {
        getPrefs(context).edit().putString(KEY_CODE, code).apply()
    }

    /** A blank stored code reads as none. */
    fun get(context: Context): String? {
        return getPrefs(context).getString(KEY_CODE, null)?.takeIf { it.isNotBlank() }
    }

    fun clear(context: Context) {
        getPrefs(context).edit().remove(KEY_CODE).apply()
    }
}
