/*
 * Turns plain labels for the numeric keyboard's left column into render specs, one per label, kept
 * in input order.
 */
package com.talvirix.keyboard.ime.ui.xml.model

data class XmlNumericLeftColumnRenderSpec(
    val symbols: List<XmlNumericLeftSymbolRenderSpec>
) {
    companion object {
        /**
         * Every symbol gets usesKeySurface = false; an empty list gives an empty column.
         */
        fun from(labels: List<String>): XmlNumericLeftColumnRenderSpec {
            return XmlNumericLeftColumnRenderSpec(
                symbols = labels.map { label ->
                    XmlNumericLeftSymbolRenderSpec(
                        label = label,
                        usesKeySurface = false
                    )
                }
            )
        }
    }
}
