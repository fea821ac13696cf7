package com.talvirix.keyboard.push

import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 推送未读数：通知到达时加一（KatipJPushReceiver），打开应用或退出登录时清零。
 * 数值存在 SharedPreferences 里，进程重启后 initialize 读回。
 */
object PushUnreadBadgeManager {
    private const val PREFS_NAME = "push_unread_badge"
    private const val KEY_COUNT = "count"

    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    fun initialize(context: Context) {
        refresh(context)
    }

    fun refresh(context: Context) {
        _unreadCount.value = prefs(context).getInt(KEY_COUNT, 0)
    }

    fun currentUnreadCount(): Int = _unreadCount.value

    fun increment(context: Context) {
        val prefs = prefs(context)
        prefs.edit { putInt(KEY_COUNT, prefs.getInt(KEY_COUNT, 0) + 1) }
        refresh(context)
    }

    fun clearAll(context: Context) {
        prefs(context).edit { putInt(KEY_COUNT, 0) }
        refresh(context)
    }

    /** Also removes the notifications already shown, which the badge counted. */
    fun clearAllAndCancelNotifications(context: Context) {
        clearAll(context)
        NotificationManagerCompat.from(context).cancelAll()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
