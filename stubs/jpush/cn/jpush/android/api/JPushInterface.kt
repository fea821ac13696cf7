/*
 * Stand-in for the JPush (极光推送) SDK's cn.jpush.android.api.JPushInterface, which no Maven
 * repository serves. Only the members the app calls. It keeps what the app sets (consent, stopped /
 * resumed, the compliance switches) in SharedPreferences "jpush_stub", makes a registration id once
 * on the first init with consent, and reports registration and connection to the app's
 * JPushMessageReceiver the way the SDK does, by broadcast. Notifications come from the push server,
 * a host: tests send them as ACTION_NOTIFICATION_RECEIVED / ACTION_NOTIFICATION_OPENED broadcasts.
 */
package cn.jpush.android.api

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import cn.jpush.android.data.JPushCollectControl
import java.security.SecureRandom

object JPushInterface {
    const val ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION"
    const val ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION"
    const val ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED"
    const val ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED"
    const val EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID"
    const val EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE"
    const val EXTRA_MSG_ID = "cn.jpush.android.MSG_ID"
    const val EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE"
    const val EXTRA_ALERT = "cn.jpush.android.ALERT"
    const val EXTRA_EXTRA = "cn.jpush.android.EXTRA"

    internal const val KEY_AUTH = "auth"
    private const val KEY_STOPPED = "stopped"
    private const val KEY_INITIALIZED = "initialized"
    private const val KEY_REGISTRATION_ID = "registration_id"

    @Volatile
    var debugMode = false
        private set

    internal fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("jpush_stub", Context.MODE_PRIVATE)

    fun setDebugMode(enabled: Boolean) {
        debugMode = enabled
    }

    /** Without consent (JCollectionAuth.setAuth) the SDK stays idle, as the real one does. */
    fun init(context: Context) {
        val prefs = prefs(context)
        if (!prefs.getBoolean(KEY_AUTH, false)) return
        var id = prefs.getString(KEY_REGISTRATION_ID, null)
        if (id == null) {
            // 19 hex digits, the shape of a real registration id; made once and kept.
            val bytes = ByteArray(10).also { SecureRandom().nextBytes(it) }
            id = bytes.joinToString("") { "%02x".format(it) }.take(19)
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply()
        }
        prefs.edit().putBoolean(KEY_INITIALIZED, true).apply()
        broadcast(context, Intent(ACTION_REGISTRATION_ID).putExtra(EXTRA_REGISTRATION_ID, id))
        if (!isPushStopped(context)) connectionChanged(context, true)
    }

    fun getRegistrationID(context: Context): String =
        prefs(context).getString(KEY_REGISTRATION_ID, null).orEmpty()

    fun stopPush(context: Context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, true).apply()
        connectionChanged(context, false)
    }

    fun resumePush(context: Context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, false).apply()
        if (prefs(context).getBoolean(KEY_INITIALIZED, false)) connectionChanged(context, true)
    }

    fun isPushStopped(context: Context): Boolean = prefs(context).getBoolean(KEY_STOPPED, false)

    fun setCollectControl(context: Context, control: JPushCollectControl) {
        prefs(context).edit().apply { control.flags.forEach { (k, v) -> putBoolean("collect_$k", v) } }.apply()
    }

    fun setSmartPushEnable(context: Context, enabled: Boolean) = setFlag(context, "smart_push", enabled)
    fun setGeofenceEnable(context: Context, enabled: Boolean) = setFlag(context, "geofence", enabled)
    fun setLinkMergeEnable(context: Context, enabled: Boolean) = setFlag(context, "link_merge", enabled)
    fun setDataInsightsEnable(context: Context, enabled: Boolean) = setFlag(context, "data_insights", enabled)
    fun setPowerSaveMode(context: Context, enabled: Boolean) = setFlag(context, "power_save", enabled)

    internal fun setFlag(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    private fun connectionChanged(context: Context, connected: Boolean) {
        broadcast(context, Intent(ACTION_CONNECTION_CHANGE).putExtra(EXTRA_CONNECTION_CHANGE, connected))
    }

    /** Delivered to the app's own receiver only. */
    private fun broadcast(context: Context, intent: Intent) {
        context.sendBroadcast(intent.setPackage(context.packageName))
    }
}
