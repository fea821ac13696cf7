/*
 * Rules for the panel host: which content to render, when to dispose of it once hidden, and when
 * to build a new child view.
 */
package com.talvirix.keyboard.ime.ui.xml.model

object XmlPanelHostRenderPolicy {
    fun renderedContent(content: XmlPanelContent): XmlPanelContent {
        return when (content) {
            // The height adjuster is drawn over the normal keys, so the host renders KEYS.
            XmlPanelContent.HEIGHT_ADJUSTER -> XmlPanelContent.KEYS
            else -> content
        }
    }

    fun shouldDisposeWhenHidden(activeContent: XmlPanelContent?): Boolean {
        return activeContent == XmlPanelContent.TOOL_PANEL
    }

    fun shouldCreateChild(
        activeContent: XmlPanelContent?,
        childCount: Int,
        requestedContent: XmlPanelContent
    ): Boolean {
        // A new child is needed when the content changes or when the host is empty, even if the
        // content matches.
        return activeContent != requestedContent || childCount == 0
    }
}
