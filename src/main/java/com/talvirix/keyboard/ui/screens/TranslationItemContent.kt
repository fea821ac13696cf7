/*
 * Renders one history row in a lazy list: a TranslationCard wired to per-record callback objects,
 * a spacer sized from the layout spec, and a paging trigger. The shared state comes in through the
 * constructor. loadingStates drives the card's spinner and is handed to speaking, deletion sets
 * translationToDelete and showDeleteDialog, and history, hasMoreItems and isLoading gate
 * loadMoreHistory.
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

/** 单条历史：[TranslationCard] + 间距 + 预加载触发。 */
class TranslationItemContent(
    private val items: List<TranslationRecord>,
    private val loadingStates: SnapshotStateMap<Int, Boolean>,
    private val scope: CoroutineScope,
    private val mediaPlayer: MediaPlayer, private val context: Context,
    private val viewModel: TranslateViewModel,
    private val translateLayoutSpec: TranslateLayoutSpec,
    private val translationToDelete: MutableState<Int?>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val history: State<List<TranslationRecord>>,
    private val hasMoreItems: State<Boolean>, private val isLoading: State<Boolean>
) {
    /**
     * The LazyItemScope parameter shadows the scope property, so the coroutine scope has to be
     * reached as this.scope.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The record comes from items, while the paging check compares index with
        // history.value.size, so the trigger only lines up when both lists have the same length.
        val record = items[index]
        // A record with no entry in loadingStates shows as not loading. The three callbacks are
        // remembered and rebuilt only when their listed keys change, for example when a different
        // record object lands at this index.
        TranslationCard(
            id = record.id,
            sourceText = record.word,
            targetText = record.resultWord,
            isFavorited = record.isFavorited == 2,
            isLoading = loadingStates[record.id] ?: false,
            onCampaignClick = remember(this.scope, record, mediaPlayer, context) {
                SpeakTextCallback(this.scope, loadingStates, record, mediaPlayer, context)
            },
            onFavoriteClick = remember(viewModel, record) { ToggleFavoriteCallback(viewModel, record) },
            onDeleteClick = remember(record) { DeleteRecordCallback(record, translationToDelete, showDeleteDialog) }
        )
        Spacer(
            modifier = Modifier.height(translateLayoutSpec.historyItemGapDp.dp)
        )
        // 当列表滚动到接近底部（倒数第 3 项）时，自动加载更多历史记录
        // 条件：还有更多数据 + 当前不在加载中
        if (index == history.value.size - 3 && hasMoreItems.value && !isLoading.value) {
            // With 20 loaded records this fires when index 17 is composed. With fewer than 3
            // records the target index is negative, so it never fires.
            viewModel.loadMoreHistory()
        }
    }

}
