/*
 * Pushes a list of clipboard entities into the keyboard state by delegating to its update method,
 * so observers of that state see them.
 */
package com.talvirix.keyboard.ime

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.ui.ExperimentalComposeUiApi

import com.talvirix.keyboard.data.database.entity.ClipboardItemEntity

@OptIn(ExperimentalLayoutApi::class, ExperimentalComposeUiApi::class)
internal fun KatipInputMethodService.applyClipboardItems(list: List<ClipboardItemEntity>) {
    keyboardState.updateClipboardItems(list)
}
