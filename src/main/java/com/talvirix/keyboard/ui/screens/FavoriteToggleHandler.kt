/*
 * Click callback that asks the view model to toggle its captured record's favorite state; the Int
 * it receives is not read.
 */
package com.talvirix.keyboard.ui.screens

import com.talvirix.keyboard.network.model.TranslationRecord
import com.talvirix.keyboard.viewmodel.TranslateViewModel

internal class FavoriteToggleHandler(
    private val viewModel: TranslateViewModel,
    private val record: TranslationRecord
) : (Int) -> Unit {
    override fun invoke(isFavorite: Int) {
        viewModel.toggleFavorite(record.id)
    }
}
