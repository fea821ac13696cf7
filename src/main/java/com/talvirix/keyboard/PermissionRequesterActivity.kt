/*
 * Requests one runtime permission named in the launching intent and reports the outcome through
 * the companion's onPermissionResult callback, which the caller sets before starting this
 * activity. Each path that reports then clears the callback. This means onDestroy reports a denial
 * only when nothing has been reported yet, and the activity finishes once the outcome is known.
 */
package com.talvirix.keyboard

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat

class PermissionRequesterActivity : Activity() {
    companion object {
        const val EXTRA_PERMISSION = "extra_permission"
        private const val REQUEST_CODE = 1001

        /**
         * Held in the companion so it outlives any single instance, including one recreated after
         * a configuration change. It is set to null after each report.
         */
        var onPermissionResult: ((String, Boolean) -> Unit)? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permission = intent?.getStringExtra(EXTRA_PERMISSION) ?: run {
            onPermissionResult?.invoke("", false)
            onPermissionResult = null
            finish()
            return
        }

        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            onPermissionResult?.invoke(permission, true)
            onPermissionResult = null
            finish()
            return
        }

        // Skips re-requesting after recreation, since the dialog from the first request is still
        // pending and its result is delivered to the new instance.
        if (savedInstanceState == null) {
            requestPermissions(arrayOf(permission), REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE && permissions.isNotEmpty()) {
            // An empty grantResults, as on an interrupted request, counts as denied.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            onPermissionResult?.invoke(permissions[0], granted)
            onPermissionResult = null
        }
        finish()
    }

    override fun onDestroy() {
        // isChangingConfigurations keeps the callback alive across rotation for the new instance.
        // Any other destroy with no report yet is reported as a denial.
        if (onPermissionResult != null && !isChangingConfigurations) {
            onPermissionResult?.invoke(intent?.getStringExtra(EXTRA_PERMISSION) ?: "", false)
            onPermissionResult = null
        }
        super.onDestroy()
    }
}
