/*
 * Lists the six icon categories a tool panel item can show.
 */
package com.talvirix.keyboard.ime.ui.xml.model

enum class XmlToolPanelIconKind {
    NETWORK,
    RESOURCE,
    CLIPBOARD,
    TRANSLATE,
    MORE,
    APPS
}
