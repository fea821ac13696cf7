/*
 * Favorite-button callback: it ignores the index it receives and toggles the favorite on the view
 * model for the record id fixed at construction.
 */
package com.talvirix.keyboard.ui.screens

import com.talvirix.keyboard.network.model.TranslationRecord
import com.talvirix.keyboard.viewmodel.TranslateViewModel

internal class ToggleFavoriteCallback(
    private val viewModel: TranslateViewModel,
    private val record: TranslationRecord
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.toggleFavorite(record.id)
    }

}
