/*
 * Renders one row of a lazy history list: it takes the record at the given index, builds its play,
 * favorite and delete callbacks, and draws a TranslationCard plus a spacer. Loading flags, the
 * MediaPlayer and dialog state come from the caller and are shared by every row. Afterwards it may
 * request the next page of favorited history.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvirix.keyboard.network.model.TranslationRecord
import com.talvirix.keyboard.ui.components.TranslationCard
import com.talvirix.keyboard.viewmodel.TranslateViewModel

import kotlinx.coroutines.CoroutineScope

class HistoryItemContent(
    private val items: List<TranslationRecord>,
    private val loadingStates: SnapshotStateMap<Int, Boolean>,
    private val scope: CoroutineScope,
    private val mediaPlayer: MediaPlayer,
    private val context: Context,
    private val viewModel: TranslateViewModel,
    private val translationToDelete: MutableState<Int?>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val favoritedHistory: State<List<TranslationRecord>>,
    private val hasMoreFavoritedItems: State<Boolean>,
    private val isFavoritedLoading: State<Boolean>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be valid for items, or this throws.
        val record = items[index]
        // Records with no entry in the map are shown as not loading.
        val isLoading = loadingStates[record.id] ?: false

        // remember rebuilds a handler only when one of its keys changes, so recomposition reuses
        // the same callback object.
        val onPlayClick = remember(scope, record, mediaPlayer, context) {
            TtsTextHandler(scope, loadingStates, record, context, mediaPlayer)
        }

        val onFavoriteClick = remember(viewModel, record) {
            FavoriteToggleHandler(viewModel, record)
        }

        val onDeleteClick = remember(record) {
            DeleteRequestHandler(record, translationToDelete, showDeleteDialog)
        }

        TranslationCard(
            record.id,
            record.word,
            record.resultWord,
            record.isFavorited == 2,
            isLoading,
            onPlayClick,
            onFavoriteClick,
            onDeleteClick
        )

        Spacer(modifier = Modifier.height(16.dp))

        // 檢查是否需要加載更多收藏歷史
        val favoritedState = this.favoritedHistory.value
        // Example: with 20 favorited records loaded, rendering index 17 requests another page, but
        // only if more exist and no load is running.
        if (index == favoritedState.size - 3 && this.hasMoreFavoritedItems.value && !this.isFavoritedLoading.value) {
            viewModel.loadMoreFavoritedHistory()
        }
    }
}
