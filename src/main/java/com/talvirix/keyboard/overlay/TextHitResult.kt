/*
 * Holds a piece of text together with its bounding Rect.
 */
package com.talvirix.keyboard.overlay

import android.graphics.Rect

data class TextHitResult(
    val text: String,
    val bounds: Rect,
)
