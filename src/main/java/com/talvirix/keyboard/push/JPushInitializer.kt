/*
 * Decides whether the push SDK may run and then starts, resumes or stops it. Three conditions must
 * all hold: privacy consent, an app key resolved in the manifest, and usable notifications.
 * syncPushServiceState and initIfNeeded both check isPushServiceAllowed; when it fails but consent
 * and key are present, push is stopped with power-save mode on. Initialization runs once per
 * process under a lock: consent and compliance settings are applied before init, then the health
 * monitor is marked. Later calls only resume push if the SDK reports it stopped.
 */
package com.talvirix.keyboard.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.data.JPushCollectControl
import com.talvirix.keyboard.preference.AgreementPreference

/**
 * 统一管理极光 SDK 初始化与合规前置策略。
 *
 * 注意：
 * - 仅在用户同意隐私协议、AppKey 已配置且通知可用时初始化。
 */
object JPushInitializer {
    private const val TAG = "JPushInitializer"
    private const val META_JPUSH_APPKEY = "JPUSH_APPKEY"
    /**
     * The escaped dollar makes this the literal text of an unsubstituted manifest placeholder, and
     * a key equal to it counts as not configured.
     */
    private const val UNRESOLVED_PLACEHOLDER = "\${JPUSH_APPKEY}"
    private const val ENABLE_SDK_DEBUG_LOGS = false

    /**
     * Set only after init finishes inside the lock, and volatile so the unlocked fast-path check
     * sees it.
     */
    @Volatile
    private var initialized = false

    /**
     * null means the manifest has not been checked yet; after the first check the result is cached
     * for the life of the process, so a changed key needs a new process.
     */
    @Volatile
    private var configured: Boolean? = null

    @Volatile
    private var missingConfigLogged = false

    /**
     * Double-checked locking: the first read skips the lock, and the second read inside the lock
     * keeps the manifest from being read twice by racing threads.
     */
    fun isConfigured(context: Context): Boolean {
        configured?.let { return it }
        synchronized(this) {
            configured?.let { return it }
            // A blank value or the literal "${JPUSH_APPKEY}" both resolve to false.
            val resolved = readManifestAppKey(context.applicationContext).let {
                it.isNotBlank() && it != UNRESOLVED_PLACEHOLDER
            }
            configured = resolved
            if (!resolved && !missingConfigLogged) {
                Log.w(TAG, "Skip JPush: JPUSH_APPKEY missing or unresolved in merged manifest")
                missingConfigLogged = true
            }
            return resolved
        }
    }

    /**
     * When push is not allowed, the SDK is stopped only if consent and key exist, so the SDK is
     * never called before consent or without a key.
     */
    fun syncPushServiceState(context: Context) {
        val appContext = context.applicationContext
        if (isPushServiceAllowed(appContext)) {
            initIfNeeded(appContext)
            return
        }
        if (AgreementPreference.hasAgreed(appContext) && isConfigured(appContext)) {
            stopPushForBattery(appContext)
        }
    }

    fun isPushServiceAllowed(context: Context): Boolean {
        val appContext = context.applicationContext
        return shouldStartPushService(
            privacyConsentGranted = AgreementPreference.hasAgreed(appContext),
            configured = isConfigured(appContext),
            notificationsEnabled = areNotificationsEnabled(appContext)
        )
    }

    /**
     * Returns "" when push is not allowed or the SDK call throws, and a null ID from the SDK also
     * becomes "".
     */
    fun getRegistrationId(context: Context): String {
        val appContext = context.applicationContext
        if (!isPushServiceAllowed(appContext)) return ""
        return runCatching { JPushInterface.getRegistrationID(appContext).orEmpty() }
            .getOrDefault("")
    }

    /**
     * Unlike isConfigured this is not cached and reads the manifest on every call.
     */
    fun getResolvedAppKey(context: Context): String {
        return readManifestAppKey(context.applicationContext).takeIf {
            it.isNotBlank() && it != UNRESOLVED_PLACEHOLDER
        }.orEmpty()
    }

    /**
     * Example: a 12-character key "abcdefghijkl" gives "abcd****ijkl"; keys of 8 characters or
     * fewer are returned unmasked.
     */
    fun getMaskedAppKey(context: Context): String {
        val key = getResolvedAppKey(context)
        if (key.isBlank()) return ""
        if (key.length <= 8) return key
        return buildString {
            append(key.take(4))
            append("****")
            append(key.takeLast(4))
        }
    }

    private fun readManifestAppKey(context: Context): String {
        return try {
            // API 33 and above needs the flags-object overload; older versions use the deprecated
            // int-flag call.
            val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            }
            // Missing metadata or a missing entry yields "", and trimming makes a whitespace-only
            // value count as blank.
            appInfo.metaData?.getString(META_JPUSH_APPKEY).orEmpty().trim()
        } catch (t: Throwable) {
            Log.w(TAG, "Read JPUSH_APPKEY failed: ${t.message}")
            ""
        }
    }

    fun initIfNeeded(context: Context) {
        val appContext = context.applicationContext
        if (!isPushServiceAllowed(appContext)) {
            if (AgreementPreference.hasAgreed(appContext) && isConfigured(appContext)) {
                stopPushForBattery(appContext)
            }
            return
        }
        // Unlocked fast path: once initialized, a call only makes sure push is running again.
        if (initialized) {
            resumePushIfNeeded(appContext)
            return
        }
        synchronized(this) {
            // Checked again under the lock because consent, notification state or another thread's
            // init may have changed since the fast path.
            if (!isPushServiceAllowed(appContext)) {
                stopPushForBattery(appContext)
                return
            }
            if (initialized) {
                resumePushIfNeeded(appContext)
                return
            }
            // Consent and compliance settings are applied before init so the SDK starts with them
            // in place.
            syncPrivacyConsentState(appContext)
            applyComplianceDefaults(appContext)
            JPushInterface.setDebugMode(ENABLE_SDK_DEBUG_LOGS)
            JPushInterface.init(appContext)
            resumePushIfNeeded(appContext)
            JPushHealthMonitor.markInitialized(appContext)
            // Set last, so if init throws the flag stays false and a later call tries again.
            initialized = true
            Log.i(TAG, "JPush initialized")
        }
    }

    /**
     * 将应用内隐私协议状态同步到 SDK 授权状态。
     */
    fun syncPrivacyConsentState(context: Context) {
        val appContext = context.applicationContext
        val agreed = AgreementPreference.hasAgreed(appContext)
        safeComplianceCall("setAuth($agreed)") {
            JCollectionAuth.setAuth(appContext, agreed)
        }
    }

    /**
     * 关闭数据采集、智能推送与唤醒链路，并开启省电模式。
     */
    private fun applyComplianceDefaults(context: Context) {
        val appContext = context.applicationContext
        safeComplianceCall("setCollectControl") {
            JPushInterface.setCollectControl(
                appContext,
                JPushCollectControl.Builder()
                    .imei(false)
                    .mac(false)
                    .imsi(false)
                    .ssid(false)
                    .bssid(false)
                    .wifi(false)
                    .cell(false)
                    .build()
            )
        }
        safeComplianceCall("setSmartPushEnable(false)") {
            JPushInterface.setSmartPushEnable(appContext, false)
        }
        safeComplianceCall("setGeofenceEnable(false)") {
            JPushInterface.setGeofenceEnable(appContext, false)
        }
        safeComplianceCall("enableAutoWakeup(false)") {
            JCollectionAuth.enableAutoWakeup(appContext, false)
        }
        safeComplianceCall("setLinkMergeEnable(false)") {
            JPushInterface.setLinkMergeEnable(appContext, false)
        }
        safeComplianceCall("setDataInsightsEnable(false)") {
            JPushInterface.setDataInsightsEnable(appContext, false)
        }
        safeComplianceCall("enableAppTerminate(false)") {
            JCollectionAuth.enableAppTerminate(appContext, false)
        }
        safeComplianceCall("setPowerSaveMode(true)") {
            JPushInterface.setPowerSaveMode(appContext, true)
        }
    }

    /**
     * Catches every Throwable and only logs it, so one failing setting does not abort the rest of
     * the sequence or initialization.
     */
    private fun safeComplianceCall(name: String, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            Log.w(TAG, "$name failed: ${t.message}")
        }
    }

    private fun areNotificationsEnabled(context: Context): Boolean {
        val appContext = context.applicationContext
        val systemEnabled = NotificationManagerCompat.from(appContext).areNotificationsEnabled()
        // Before API 33 there is no runtime notification permission, so only the system toggle
        // decides.
        val permissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        return systemEnabled && permissionGranted
    }

    private fun stopPushForBattery(context: Context) {
        val appContext = context.applicationContext
        // Power-save mode is set before stopping, and each step is guarded separately so a failure
        // in one still lets the other run.
        safeComplianceCall("setPowerSaveMode(true)") {
            JPushInterface.setPowerSaveMode(appContext, true)
        }
        safeComplianceCall("stopPush") {
            JPushInterface.stopPush(appContext)
        }
        Log.i(TAG, "JPush stopped because notifications are unavailable")
    }

    private fun resumePushIfNeeded(context: Context) {
        val appContext = context.applicationContext
        // Resumes only when the SDK reports push stopped; a failure is logged and not rethrown.
        runCatching {
            if (JPushInterface.isPushStopped(appContext)) {
                JPushInterface.resumePush(appContext)
            }
        }.onFailure {
            Log.w(TAG, "resumePushIfNeeded failed: ${it.message}")
        }
    }

    /**
     * A pure check with no Android calls, so it can be tested directly. Example: consent and key
     * present but notifications off gives false, and callers then stop push.
     */
    internal fun shouldStartPushService(
        privacyConsentGranted: Boolean,
        configured: Boolean,
        notificationsEnabled: Boolean
    ): Boolean {
        return privacyConsentGranted && configured && notificationsEnabled
    }
}
