/*
 * Focus is requested only when the view goes from hidden to visible.
 */
package com.talvirix.keyboard.ime.translation

internal data class TranslationRenderPolicy(
    val wasVisible: Boolean,
    val isVisible: Boolean,
) {
    val shouldRequestFocus: Boolean
        get() = !wasVisible && isVisible
}
