package com.talvirix.keyboard.overlay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * The two grants floating translate needs: drawing over other apps, and the accessibility service
 * being switched on by the user. Both can only be granted on the system settings pages.
 */
object OverlayPermissionHelper {

    fun hasOverlayPermission(context: Context): Boolean = Settings.canDrawOverlays(context)

    /**
     * Reads the system's list of enabled accessibility services (colon-separated flattened
     * component names) and looks for [serviceClass] in this app's package.
     */
    fun isAccessibilityEnabled(context: Context, serviceClass: Class<*>): Boolean {
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        val expected = ComponentName(context, serviceClass)
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == expected }
    }

    fun openOverlaySettings(context: Context) {
        // The page opens on this app's own entry.
        startSettings(
            context,
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
        )
    }

    fun openAccessibilitySettings(context: Context) {
        startSettings(context, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    private fun startSettings(context: Context, intent: Intent) {
        // Callers may hold only an application or service context.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
