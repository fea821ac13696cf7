/*
 * Groups one row's key specs, kept in their list order.
 */
package com.talvirix.keyboard.ime.ui.xml.model

data class XmlKeyRowRenderSpec(
    val keys: List<XmlKeyRenderSpec>,
)
