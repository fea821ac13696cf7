/*
 * Downloads the handwriting model while a shared Compose flag marks progress, then reports success
 * or failure through the status text.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talvirix.keyboard.service.ServiceLocator

internal suspend fun modelDownload(context: Context, isDownloadingModel: MutableState<Boolean>, downloadStatusText: MutableState<String>) {
    isDownloadingModel.value = true
    downloadStatusText.value = ""
    val success = ServiceLocator.getHandwritingRecognizer().downloadModel()
    // The flag is cleared before the message is chosen, so it resets for either result of
    // downloadModel.
    isDownloadingModel.value = false
    val message = if (success) {
        context.getString(com.talvirix.keyboard.R.string.keyboard_settings_handwriting_model_downloaded)
    } else {
        context.getString(com.talvirix.keyboard.R.string.keyboard_settings_handwriting_model_download_failed)
    }
    downloadStatusText.value = message
}
