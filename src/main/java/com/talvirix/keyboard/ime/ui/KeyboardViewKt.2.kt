package com.talvirix.keyboard.ime.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyboardLayout
import com.talvirix.keyboard.ime.model.KeyboardMode
import com.talvirix.keyboard.ime.model.KeyboardType
import com.talvirix.keyboard.ime.model.UyghurLayoutType
import com.talvirix.keyboard.ime.state.KeyboardState

@Composable
private fun StandardKeyboardRows(
    layout: KeyboardLayout,
    state: KeyboardState,
    colors: KeyboardColors,
    isUyghurAppLanguage: Boolean,
    containerOffset: Offset,
    onKeyPress: (Key) -> Unit,
    onKeyLongPress: (Key) -> Unit,
    onSpaceLongPress: () -> Unit,
    onSpaceReleased: (Boolean) -> Unit,
    onSpaceSwipeUpState: (Boolean) -> Unit,
    onSpaceSwipe: () -> Unit,
    onPopupShow: (PressedKeyInfo) -> Unit,
    onPopupHide: () -> Unit
) {
    layout.rows.forEachIndexed { rowIndex, keyboardRow ->
        val rowPadding = if (
            state.currentType == KeyboardType.UYGHUR &&
            state.uyghurLayoutType == UyghurLayoutType.LAYOUT_26 &&
            state.currentMode == KeyboardMode.LETTERS &&
            rowIndex == 1
        ) 0.dp else 2.dp

        val keys = keyboardRow.keys
        val symbolTabIndices = keys.mapIndexedNotNull { index, key ->
            if (key is Key.SymbolTab) index else null
        }
        // The range runs from the first to the last SymbolTab, so any non-tab key between them is
        // never rendered as its own button here.
        val symbolTabRange = if (symbolTabIndices.isNotEmpty()) {
            symbolTabIndices.first()..symbolTabIndices.last()
        } else {
            null
        }

        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = rowPadding)) {
            if (symbolTabRange != null) {
                // The end index of subList is exclusive, so this stops just before the first tab.
                keys.subList(0, symbolTabRange.first).forEachIndexed { index, key ->
                    KeyboardRowKey(key, keyboardRow.weights.getOrElse(index) { 1f }, state, containerOffset, onKeyPress, onKeyLongPress, onSpaceLongPress, onSpaceReleased, onSpaceSwipeUpState, onSpaceSwipe, onPopupShow, onPopupHide)
                }
                SymbolTabStrip(
                    keys,
                    symbolTabRange.first,
                    symbolTabRange.last,
                    colors,
                    isUyghurAppLanguage,
                    onKeyPress
                )
                // Weights are indexed by position in the whole row, so keys after the strip add
                // last + 1 back. For example, with tabs at 2..4, the key at sub-list index 0 reads
                // weights[5].
                keys.subList(symbolTabRange.last + 1, keys.size).forEachIndexed { index, key ->
                    KeyboardRowKey(key, keyboardRow.weights.getOrElse(symbolTabRange.last + 1 + index) { 1f }, state, containerOffset, onKeyPress, onKeyLongPress, onSpaceLongPress, onSpaceReleased, onSpaceSwipeUpState, onSpaceSwipe, onPopupShow, onPopupHide)
                }
            } else {
                // A key with no matching weight falls back to 1f, so a short weights list never
                // throws.
                keys.forEachIndexed { keyIndex, key ->
                    KeyboardRowKey(key, keyboardRow.weights.getOrElse(keyIndex) { 1f }, state, containerOffset, onKeyPress, onKeyLongPress, onSpaceLongPress, onSpaceReleased, onSpaceSwipeUpState, onSpaceSwipe, onPopupShow, onPopupHide)
                }
            }
        }
    }
}

@Composable
private fun RowScope.KeyboardRowKey(
    key: Key,
    keyWeight: Float,
    state: KeyboardState,
    containerOffset: Offset,
    onKeyPress: (Key) -> Unit,
    onKeyLongPress: (Key) -> Unit,
    onSpaceLongPress: () -> Unit,
    onSpaceReleased: (Boolean) -> Unit,
    onSpaceSwipeUpState: (Boolean) -> Unit,
    onSpaceSwipe: () -> Unit,
    onPopupShow: (PressedKeyInfo) -> Unit,
    onPopupHide: () -> Unit
) {
    // An empty key still takes up its weight, so the keys after it keep their columns.
    if (key is Key.Empty) {
        Spacer(modifier = Modifier.weight(keyWeight))
    } else {
        val unit = state.currentType
        val isShiftActiveForRendering = state.isShiftActive()
        // Translate the pressed key's offset into coordinates relative to the keyboard container
        val localOnPopupShow = remember(onPopupShow, containerOffset) {
            { info: PressedKeyInfo ->
                val localOffset = Offset(info.offset.x - containerOffset.x, info.offset.y - containerOffset.y)
                // Only the offset is replaced. The rest of the pressed-key info passes through
                // unchanged.
                onPopupShow(info.copy(offset = localOffset))
            }
        }
        KeyButton(
            key = key,
            keyboardType = unit,
            keyboardState = state,
            weight = keyWeight,
            isShiftActive = isShiftActiveForRendering,
            onKeyPress = onKeyPress,
            onKeyLongPress = onKeyLongPress,
            onSpaceLongPress = onSpaceLongPress,
            onSpaceReleased = onSpaceReleased,
            onSpaceSwipeUpState = onSpaceSwipeUpState,
            onSpaceSwipe = onSpaceSwipe,
            onPopupShow = localOnPopupShow,
            onPopupHide = onPopupHide,
            isCompact = false,
            mode = state.currentMode
        )
    }
}
