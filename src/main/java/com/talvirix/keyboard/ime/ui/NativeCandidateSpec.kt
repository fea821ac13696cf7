/*
 * Holds the text, color, font and weight for one candidate, along with its original position.
 */
package com.talvirix.keyboard.ime.ui

private data class NativeCandidateSpec(
    val originalIndex: Int,
    val text: String,
    val textColor: Int,
    val fontResId: Int,
    val fontWeightValue: Int
)
