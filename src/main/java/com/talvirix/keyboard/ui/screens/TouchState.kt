/*
 * An immutable snapshot of a vertical touch and its canceled flag.
 */
package com.talvirix.keyboard.ui.screens

private data class TouchState(
    val startY: Float = 0f,
    val currentY: Float = 0f,
    val isCanceled: Boolean = false
)
