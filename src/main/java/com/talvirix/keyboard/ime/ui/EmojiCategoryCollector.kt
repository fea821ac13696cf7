package com.talvirix.keyboard.ime.ui

import com.talvirix.keyboard.ime.state.KeyboardState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that forwards emoji category updates to [KeyboardState].
 */
internal class EmojiCategoryCollector(
    private val keyboardState: KeyboardState
) : FlowCollector<Int> {
    /**
     * Every emitted value, repeats included, is passed on unchanged.
     */
    override suspend fun emit(value: Int) {
        keyboardState.updateEmojiCategory(value)
    }
}
