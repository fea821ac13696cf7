/*
 * One left-column symbol: its label and whether it is drawn on a key surface.
 */
package com.talvirix.keyboard.ime.ui.xml.model

data class XmlNumericLeftSymbolRenderSpec(
    val label: String,
    val usesKeySurface: Boolean
)
