/*
 * Deletes the handwriting recognizer's model, then blanks the shared download status text.
 */
package com.talvirix.keyboard.ui.screens

import androidx.compose.runtime.MutableState
import com.talvirix.keyboard.service.ServiceLocator

internal suspend fun modelDelete(downloadStatusText: MutableState<String>) {
    ServiceLocator.getHandwritingRecognizer().deleteModel()
    downloadStatusText.value = ""
}
