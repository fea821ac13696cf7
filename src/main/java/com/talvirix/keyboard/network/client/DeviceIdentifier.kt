package com.talvirix.keyboard.network.client

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * 请求头 X-Device-Id / X-Device-Id-Type 的来源。
 * 只有用户同意隐私协议后才读取设备标识。
 */
object DeviceIdentifier {
    private const val PREFS_NAME = "device_identifier"
    private const val KEY_UUID = "uuid"

    data class Info(val id: String, val type: String)

    /**
     * 未同意时不调用 provider，也就不会读取任何标识。
     */
    fun getWhenPrivacyConsented(consented: Boolean, provider: () -> Info?): Info? =
        if (consented) provider() else null

    /**
     * 优先用 ANDROID_ID；取不到时用一个首次生成后保存下来的 UUID。
     */
    @SuppressLint("HardwareIds")
    fun get(context: Context): Info {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) return Info(androidId, "android_id")
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val uuid = prefs.getString(KEY_UUID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_UUID, it).apply()
        }
        return Info(uuid, "uuid")
    }
}
