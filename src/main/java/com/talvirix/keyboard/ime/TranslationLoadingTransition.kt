/*
 * Holds the loading flag and whether the keyboard host should render.
 */
package com.talvirix.keyboard.ime

data class TranslationLoadingTransition(
    val isLoading: Boolean,
    val shouldRenderKeyboardHost: Boolean,
)
