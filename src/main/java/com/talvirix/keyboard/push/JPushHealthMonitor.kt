/*
 * Keeps a diagnostic snapshot of push health and exposes it as a StateFlow. Each mark call records
 * the latest event text and its timestamp in a private preferences file, then calls refresh.
 * refresh rebuilds the whole JPushHealthState from those prefs, JPushInitializer, the unread-badge
 * manager and checks for installed vendor push packages. Observers therefore see a new state after
 * every recorded event, and the prefs keep the last event across process restarts.
 */
package com.talvirix.keyboard.push

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object JPushHealthMonitor {
    private const val PREFS_NAME = "jpush_health"
    private const val KEY_CONNECTED = "connected"
    private const val KEY_LAST_EVENT = "last_event"
    private const val KEY_LAST_EVENT_AT = "last_event_at"
    private const val KEY_INITIALIZED = "initialized"

    private val _state = MutableStateFlow(JPushHealthState())
    val state: StateFlow<JPushHealthState> = _state.asStateFlow()

    /**
     * Refreshes the badge manager before reading its unread count, so the snapshot carries the
     * current value; a stored timestamp of 0 or less becomes null.
     */
    fun refresh(context: Context) {
        val app = context.applicationContext
        PushUnreadBadgeManager.refresh(app)
        val prefs = prefs(app)
        _state.value = JPushHealthState(
            configured = JPushInitializer.isConfigured(app),
            appKeyMasked = JPushInitializer.getMaskedAppKey(app),
            initialized = prefs.getBoolean(KEY_INITIALIZED, false),
            connected = readConnected(prefs),
            registrationId = JPushInitializer.getRegistrationId(app),
            unreadCount = PushUnreadBadgeManager.currentUnreadCount(),
            lastEvent = prefs.getString(KEY_LAST_EVENT, "") ?: "",
            lastEventAtMs = prefs.getLong(KEY_LAST_EVENT_AT, 0L).takeIf { it > 0L },
            vendorStatuses = detectVendorStatuses(app)
        )
    }

    /**
     * Sets the initialized flag, which only this method writes, alongside an init event.
     */
    fun markInitialized(context: Context) {
        val app = context.applicationContext
        prefs(app).edit {
            putString(KEY_LAST_EVENT, "init")
            putLong(KEY_LAST_EVENT_AT, System.currentTimeMillis())
            putBoolean(KEY_INITIALIZED, true)
        }
        refresh(app)
    }

    fun markConnected(context: Context, connected: Boolean) {
        // Connectivity is stored as a string rather than a Boolean, so "never reported" stays
        // distinct; readConnected turns that case into null.
        updateEvent(context, "connected=$connected") {
            putString(KEY_CONNECTED, connected.toString())
        }
    }

    fun markRegistered(context: Context, registrationId: String?) {
        // Only the last six characters of the ID go into the event text, so "abc123456789" is
        // recorded as register:456789; a null or blank ID gives register: with nothing after it.
        val preview = if (!registrationId.isNullOrBlank()) registrationId.takeLast(6) else ""
        updateEvent(context, "register:$preview")
    }

    fun markCallback(context: Context, event: String) {
        updateEvent(context, event)
    }

    /**
     * extra runs inside the same edit block, so any additional keys are written together with the
     * event and timestamp before refresh reads them.
     */
    private fun updateEvent(
        context: Context,
        event: String,
        extra: SharedPreferences.Editor.() -> Unit = {}
    ) {
        val app = context.applicationContext
        prefs(app).edit {
            putString(KEY_LAST_EVENT, event)
            putLong(KEY_LAST_EVENT_AT, System.currentTimeMillis())
            extra()
        }
        refresh(app)
    }

    private fun readConnected(prefs: SharedPreferences): Boolean? {
        return when (prefs.getString(KEY_CONNECTED, null)) {
            "true" -> true
            "false" -> false
            else -> null
        }
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Each configuredHint only says whether one of the listed packages is installed on the device,
     * not whether that channel is set up.
     */
    private fun detectVendorStatuses(context: Context): List<VendorChannelStatus> {
        return listOf(
            VendorChannelStatus(
                label = "Huawei HMS",
                configuredHint = isPackageInstalled(context, "com.huawei.hwid")
            ),
            VendorChannelStatus(
                label = "Xiaomi",
                configuredHint = isPackageInstalled(context, "com.xiaomi.xmsf")
            ),
            VendorChannelStatus(
                label = "OPPO",
                configuredHint = isAnyPackageInstalled(context, "com.heytap.mcs", "com.coloros.mcs")
            ),
            VendorChannelStatus(
                label = "VIVO",
                configuredHint = isPackageInstalled(context, "com.vivo.pushservice")
            ),
            VendorChannelStatus(
                label = "HONOR",
                configuredHint = isAnyPackageInstalled(context, "com.hihonor.push", "com.hihonor.honorid")
            ),
            VendorChannelStatus(
                label = "MEIZU",
                configuredHint = isPackageInstalled(context, "com.meizu.cloud")
            )
        )
    }

    private fun isAnyPackageInstalled(context: Context, vararg packageNames: String): Boolean {
        return packageNames.any { packageName -> isPackageInstalled(context, packageName) }
    }

    /**
     * Any failure from getPackageInfo, including a missing package, counts as not installed; API
     * 33 and later need the PackageInfoFlags overload.
     */
    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, 0)
            }
        }.isSuccess
    }
}
