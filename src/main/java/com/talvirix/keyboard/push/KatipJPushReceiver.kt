package com.talvirix.keyboard.push

import android.content.Context
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

/**
 * 极光推送回调（清单里注册）：记录推送健康状态、累计未读数，点击通知时按载荷打开对应页面。
 */
class KatipJPushReceiver : JPushMessageReceiver() {

    override fun onRegister(context: Context, registrationId: String) {
        JPushHealthMonitor.markRegistered(context, registrationId)
    }

    override fun onConnected(context: Context, isConnected: Boolean) {
        JPushHealthMonitor.markConnected(context, isConnected)
    }

    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
        PushUnreadBadgeManager.increment(context)
        JPushHealthMonitor.markCallback(context, "arrived:${message.msgId}")
    }

    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
        JPushHealthMonitor.markCallback(context, "opened:${message.msgId}")
        context.startActivity(JPushClickRouter.buildOpenIntent(context, message.notificationExtras))
    }
}
