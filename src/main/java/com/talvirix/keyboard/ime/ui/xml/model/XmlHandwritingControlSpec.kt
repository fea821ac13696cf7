/*
 * One control key: its action, optional label and icon, and layout weight.
 */
package com.talvirix.keyboard.ime.ui.xml.model

data class XmlHandwritingControlSpec(
    val action: XmlHandwritingControlAction,
    val label: String?,
    val weight: Float,
    val iconResId: Int? = null,
    val iconSizeDp: Int? = null
)
