/*
 * Holds the title, flags and dp/sp sizes used to draw one Uyghur layout choice in the layout
 * selector.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.ime.model.UyghurLayoutType

/**
 * XmlUyghurLayoutSelectorRenderSpec.from overrides only width, height, horizontal margin and key
 * dot width and height, so every other size stays at these defaults.
 */
data class XmlUyghurLayoutOptionRenderSpec(
    val type: UyghurLayoutType,
    val title: String,
    val selected: Boolean,
    val alignToEnd: Boolean,
    val centerTitle: Boolean,
    val optionWidthDp: Int = 85,
    val optionHeightDp: Int = 91,
    val optionHorizontalMarginDp: Int = 8,
    val optionHorizontalPaddingDp: Int = 6,
    val optionVerticalPaddingDp: Int = 8,
    val titleTextSizeSp: Float = 10f,
    val keyDotWidthDp: Int = 8,
    val keyDotHeightDp: Int = 6,
    val keyDotHorizontalMarginDp: Int = 1,
    val keyDotBottomMarginDp: Int = 2,
)
