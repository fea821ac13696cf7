/*
 * Immutable render settings for one Chinese input-mode option: its mode, title, icon and selected
 * state, with default size, margin, padding and text size in dp and sp.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.ime.model.ChineseInputMode

data class XmlChineseLayoutOptionRenderSpec(
    val mode: ChineseInputMode,
    val title: String,
    val icon: XmlChineseLayoutIcon,
    val selected: Boolean,
    val centerTitle: Boolean,
    val optionWidthDp: Int = 100,
    val optionHeightDp: Int = 91,
    val optionHorizontalMarginDp: Int = 8,
    val optionHorizontalPaddingDp: Int = 12,
    val optionVerticalPaddingDp: Int = 12,
    val iconSizeDp: Int = 36,
    val titleTextSizeSp: Float = 14f,
)
