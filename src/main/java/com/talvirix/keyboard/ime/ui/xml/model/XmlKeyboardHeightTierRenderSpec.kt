/*
 * Pairs one slider tier level with whether it is the selected one.
 */
package com.talvirix.keyboard.ime.ui.xml.model

data class XmlKeyboardHeightTierRenderSpec(
    val level: Int,
    val isSelected: Boolean,
)
