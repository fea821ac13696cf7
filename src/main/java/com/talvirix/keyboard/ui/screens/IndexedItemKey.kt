/*
 * Key lambda for a lazy list: it looks up the record at index and returns whatever the supplied
 * key function gives for that pair.
 */
package com.talvirix.keyboard.ui.screens

import com.talvirix.keyboard.network.model.TranslationRecord

class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<TranslationRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
