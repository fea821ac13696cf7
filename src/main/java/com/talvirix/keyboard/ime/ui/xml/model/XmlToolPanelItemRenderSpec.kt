/*
 * Holds what one tool panel item needs to render: optional label and icon sources, icon kind,
 * colors, and its ToolPanelItem.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.ime.layout.ToolPanelItem

data class XmlToolPanelItemRenderSpec(
    val id: String,
    val labelResId: Int?,
    val label: String?,
    val iconResId: Int?,
    val iconUrl: String?,
    val iconKind: XmlToolPanelIconKind,
    val iconTintColor: Int,
    val backgroundColor: Int,
    val item: ToolPanelItem
)
