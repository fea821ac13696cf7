/*
 * Returns null for every index, so all rows share one content type; out-of-range indices throw.
 */
package com.talvirix.keyboard.ui.screens

import com.talvirix.keyboard.network.model.TranslationRecord

class ItemTypeProvider(private val items: List<TranslationRecord>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
