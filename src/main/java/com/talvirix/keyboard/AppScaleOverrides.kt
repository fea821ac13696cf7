/*
 * Holds the font scale and density that AppScaleConfiguration forces.
 */
package com.talvirix.keyboard

data class AppScaleOverrides(
    val fontScale: Float,
    val densityDpi: Int
)
