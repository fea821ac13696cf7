/*
 * After a suspending 500 ms pause, raises the overlay debug dialog flag if the overlay translate
 * service is not connected, and otherwise leaves it unchanged.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talvirix.keyboard.preference.OverlayTranslatePreference
import kotlinx.coroutines.delay

internal suspend fun screenOverlayCheck(context: Context, showOverlayDebugDialog: MutableState<Boolean>) {
    delay(500)
    if (!OverlayTranslatePreference.isServiceConnected(context)) {
        showOverlayDebugDialog.value = true
    }
}
