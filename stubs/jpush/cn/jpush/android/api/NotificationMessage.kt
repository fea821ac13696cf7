/*
 * Stand-in for the JPush SDK's cn.jpush.android.api.NotificationMessage (not served by any Maven
 * repository): the notification a JPushMessageReceiver is handed, read from the broadcast's extras.
 */
package cn.jpush.android.api

class NotificationMessage(
    @JvmField val msgId: String,
    @JvmField val notificationTitle: String,
    @JvmField val notificationContent: String,
    /** The JSON of the custom fields the sender attached (JPush's n_extras). */
    @JvmField val notificationExtras: String,
)
