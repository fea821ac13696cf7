/*
 * Stand-in for the JPush SDK's receiver base class cn.jpush.android.service.JPushMessageReceiver
 * (not served by any Maven repository). It turns the SDK's broadcasts (see the stand-in
 * JPushInterface) into the callbacks the app overrides.
 */
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            JPushInterface.ACTION_REGISTRATION_ID ->
                onRegister(context, intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID).orEmpty())
            JPushInterface.ACTION_CONNECTION_CHANGE ->
                onConnected(context, intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false))
            JPushInterface.ACTION_NOTIFICATION_RECEIVED -> onNotifyMessageArrived(context, message(intent))
            JPushInterface.ACTION_NOTIFICATION_OPENED -> onNotifyMessageOpened(context, message(intent))
        }
    }

    private fun message(intent: Intent) = NotificationMessage(
        msgId = intent.getStringExtra(JPushInterface.EXTRA_MSG_ID).orEmpty(),
        notificationTitle = intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE).orEmpty(),
        notificationContent = intent.getStringExtra(JPushInterface.EXTRA_ALERT).orEmpty(),
        notificationExtras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA).orEmpty(),
    )

    open fun onRegister(context: Context, registrationId: String) {}
    open fun onConnected(context: Context, isConnected: Boolean) {}
    open fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {}
    open fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {}
}
