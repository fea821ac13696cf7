/*
 * Content-type lambda for a lazy list: it reads items at index, so an out-of-range index throws,
 * and it always returns null.
 */
package com.talvirix.keyboard.ui.screens

import com.talvirix.keyboard.network.model.TranslationRecord

class IndexedItemContentType(
    private val items: List<TranslationRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
