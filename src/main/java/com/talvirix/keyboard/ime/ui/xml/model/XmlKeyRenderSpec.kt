/*
 * Describes how one key is drawn and handled in the XML keyboard view, keeping the originating Key
 * next to its display texts, optional icon and font resources, action and selection state.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import com.talvirix.keyboard.ime.model.Key

/**
 * Only kind and sourceKey lack defaults; weight starts at 1f, action at NONE, and every text and
 * resource id at null.
 */
data class XmlKeyRenderSpec(
    val kind: XmlKeyKind,
    val sourceKey: Key,
    val weight: Float = 1f,
    val label: String? = null,
    val output: String? = null,
    val shiftLabel: String? = null,
    val longPressHint: String? = null,
    val longPressOutput: String? = null,
    @DrawableRes val iconResId: Int? = null,
    @FontRes val fontResId: Int? = null,
    val action: XmlKeyAction = XmlKeyAction.NONE,
    val isSelected: Boolean = false,
)
