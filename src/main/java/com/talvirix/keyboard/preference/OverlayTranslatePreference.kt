/*
 * Stores overlay-translate state in one private preferences file: an enabled switch, the floating
 * ball's saved coordinates, a service-connected flag and a refresh timestamp. Other components can
 * watch this same file through the listener register and unregister pair. touchRefresh writes the
 * current time, so a change event fires even when no other value changed. Every write uses apply,
 * so it is asynchronous but visible to later reads in the same process.
 */
package com.talvirix.keyboard.preference

import android.content.Context
import android.content.SharedPreferences

object OverlayTranslatePreference {
    private const val PREF_NAME = "overlay_translate_prefs"
    const val KEY_ENABLED = "overlay_translate_enabled"
    private const val KEY_BALL_X = "overlay_ball_x"
    private const val KEY_BALL_Y = "overlay_ball_y"
    const val KEY_REFRESH = "overlay_translate_refresh"
    private const val KEY_SERVICE_CONNECTED = "overlay_translate_service_connected"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun isEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_ENABLED, false)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun saveBallPosition(context: Context, x: Int, y: Int) {
        getPrefs(context).edit()
            .putInt(KEY_BALL_X, x)
            .putInt(KEY_BALL_Y, y)
            .apply()
    }

    /**
     * Unset coordinates read as -1, so a position comes back only when both axes are non-negative;
     * a saved (0, 120) is returned, while a missing or negative axis gives null.
     */
    fun getBallPosition(context: Context): Pair<Int, Int>? {
        val prefs = getPrefs(context)
        val x = prefs.getInt(KEY_BALL_X, -1)
        val y = prefs.getInt(KEY_BALL_Y, -1)
        return if (x >= 0 && y >= 0) Pair(x, y) else null
    }

    fun registerOnChangeListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        getPrefs(context).registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterOnChangeListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        getPrefs(context).unregisterOnSharedPreferenceChangeListener(listener)
    }

    fun touchRefresh(context: Context) {
        getPrefs(context).edit().putLong(KEY_REFRESH, System.currentTimeMillis()).apply()
    }

    fun setServiceConnected(context: Context, connected: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_SERVICE_CONNECTED, connected).apply()
    }

    fun isServiceConnected(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_SERVICE_CONNECTED, false)
    }
}
