/*
 * Persists the login token, the time it was saved and the current user as JSON in one private
 * SharedPreferences file. The file is opened through the application context, so any Context
 * reaches the same store. The token is trimmed on save and on read, and a blank value counts as
 * absent, so isLoggedIn and isTokenExpired depend only on whether getToken returns non-null.
 * Writes use apply, so later reads in this process see them immediately.
 */
package com.talvirix.keyboard.auth

import android.content.Context
import android.content.SharedPreferences
import com.talvirix.keyboard.network.model.User
import kotlinx.serialization.json.Json

object AuthManager {
    private const val PREF_NAME = "auth_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_TOKEN_CREATED_TIME = "token_created_time"
    private const val KEY_USER = "user"

    /**
     * Every method goes through here, so all keys share this one file.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 保存令牌，去除首尾空白后为空则清除令牌
     * @param context 上下文
     * @param token 令牌字符串
     */
    fun saveToken(context: Context, token: String) {
        val trimmed = token.trim()
        // For example, "  " trims to empty and removes both the token and its time instead of
        // storing a blank.
        if (trimmed.isEmpty()) {
            clearToken(context)
        } else {
            getPreferences(context)
                .edit()
                .putString(KEY_TOKEN, trimmed)
                .putLong(KEY_TOKEN_CREATED_TIME, System.currentTimeMillis())
                .apply()
        }
    }

    /**
     * 获取保存的令牌
     * @param context 上下文
     * @return 令牌字符串，如果不存在则返回null
     */
    fun getToken(context: Context): String? {
        // Trimming and the empty check mirror saveToken, so a blank stored value reads as null.
        return getPreferences(context).getString(KEY_TOKEN, null)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * 获取令牌创建时间
     * @param context 上下文
     * @return 创建时间戳，如果不存在则返回null
     */
    fun getTokenCreatedTime(context: Context): Long? {
        // -1 is the marker for a missing key.
        val time = getPreferences(context).getLong(KEY_TOKEN_CREATED_TIME, -1L)
        return if (time == -1L) null else time
    }

    /**
     * 清除保存的令牌
     * @param context 上下文
     */
    fun clearToken(context: Context) {
        getPreferences(context).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_TOKEN_CREATED_TIME)
            .apply()
    }

    /**
     * 保存用户信息
     * @param context 上下文
     * @param user 用户信息
     */
    fun saveUser(context: Context, user: User) {
        val userJson = Json.encodeToString(User.serializer(), user)
        getPreferences(context)
            .edit()
            .putString(KEY_USER, userJson)
            .apply()
    }

    /**
     * 获取保存的用户信息
     * @param context 上下文
     * @return 用户信息，如果不存在则返回null
     */
    fun getUser(context: Context): User? {
        val userJson = getPreferences(context).getString(KEY_USER, null)
        // Decoding throws if the stored JSON does not match User, and the exception is not caught
        // here.
        return userJson?.let {
            Json.decodeFromString(User.serializer(), it)
        }
    }

    /**
     * 清除保存的用户信息
     * @param context 上下文
     */
    fun clearUser(context: Context) {
        getPreferences(context)
            .edit()
            .remove(KEY_USER)
            .apply()
    }

    /**
     * 检查令牌是否失效（仅判断令牌是否存在）
     * @param context 上下文
     * @return 如果令牌不存在则返回true
     */
    fun isTokenExpired(context: Context): Boolean {
        // The saved creation time is not consulted, so "expired" means only that no usable token
        // exists.
        val token = getToken(context)
        return token == null
    }

    /**
     * 检查是否已登录（令牌存在）
     * @param context 上下文
     * @return 如果令牌存在则返回true
     */
    fun isLoggedIn(context: Context): Boolean {
        return getToken(context) != null
    }

    /**
     * 清除所有认证数据
     * @param context 上下文
     */
    fun clearAll(context: Context) {
        // Unlike clearToken and clearUser, this removes every key in the file at once.
        getPreferences(context).edit().clear().apply()
    }
}
