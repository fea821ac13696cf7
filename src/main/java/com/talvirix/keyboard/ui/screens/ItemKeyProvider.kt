/*
 * Adapts an (index, record) key function to the index-only form by looking the record up in items.
 */
package com.talvirix.keyboard.ui.screens

import com.talvirix.keyboard.network.model.TranslationRecord

class ItemKeyProvider(
    private val key: (Int, TranslationRecord) -> Any,
    private val items: List<TranslationRecord>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
