/*
 * Suspending helper that hands one text string to the service's clipboard repository.
 */
package com.talvirix.keyboard.ime

internal suspend fun KatipInputMethodService.addClipboardText(text: String) {
    clipboardRepository.addClipboardItem(text)
}
