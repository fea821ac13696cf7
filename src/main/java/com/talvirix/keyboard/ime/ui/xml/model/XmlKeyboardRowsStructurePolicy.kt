/*
 * Decides when row views must be rebuilt: plain rows are rebuilt when any existing child is not a
 * key view, and a render is rebuilt when the first row's numeric scroll column does not match its
 * mode.
 */
package com.talvirix.keyboard.ime.ui.xml.model

internal object XmlKeyboardRowsStructurePolicy {
    fun shouldRebuildPlainRowForExistingChildren(allExistingChildrenAreKeyViews: Boolean): Boolean = !allExistingChildrenAreKeyViews

    fun shouldRebuildRowsForNonNumericRender(firstRowContainsNumericScrollColumn: Boolean): Boolean = firstRowContainsNumericScrollColumn

    fun shouldRebuildRowsForNumericRender(firstRowContainsNumericScrollColumn: Boolean): Boolean = !firstRowContainsNumericScrollColumn
}
