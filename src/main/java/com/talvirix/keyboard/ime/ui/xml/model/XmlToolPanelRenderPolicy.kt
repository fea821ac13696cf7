/*
 * Decides when tool panel content has to be rebuilt.
 */
package com.talvirix.keyboard.ime.ui.xml.model

internal object XmlToolPanelRenderPolicy {
    fun shouldRebuildContent(
        signatureMatches: Boolean,
        childCount: Int,
    ): Boolean {
        // A rebuild happens on a signature mismatch, or when the container is still empty even
        // though the signature matches.
        return !signatureMatches || childCount == 0
    }
}
