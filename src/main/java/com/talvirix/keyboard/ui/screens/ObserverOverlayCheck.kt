/*
 * Shows the overlay debug dialog when the overlay translate service is not connected.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talvirix.keyboard.preference.OverlayTranslatePreference
import kotlinx.coroutines.delay

internal suspend fun observerOverlayCheck(context: Context, showOverlayDebugDialog: MutableState<Boolean>) {
    delay(500)
    if (!OverlayTranslatePreference.isServiceConnected(context)) {
        // This only ever sets the flag and never clears it.
        showOverlayDebugDialog.value = true
    }
}
