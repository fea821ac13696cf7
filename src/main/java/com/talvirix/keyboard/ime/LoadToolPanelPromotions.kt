/*
 * Fetches promotions for a language, converts them to tool-panel items and applies them on the
 * main thread.
 */
package com.talvirix.keyboard.ime

import com.talvirix.keyboard.ime.layout.toToolPanelItem
import com.talvirix.keyboard.service.ServiceLocator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun KatipInputMethodService.loadToolPanelPromotions(lang: String) {
    val items = runCatching {
        ServiceLocator.getPromotionList(lang).map { it.toToolPanelItem() }
    }.getOrElse { emptyList() }
    // coroutineScope makes this function wait until the main-thread apply finishes.
    coroutineScope {
        launch(Dispatchers.Main) {
            applyToolPanelPromotions(items, lang)
        }
    }
}
