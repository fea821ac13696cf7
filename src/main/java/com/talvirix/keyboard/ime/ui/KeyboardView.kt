package com.talvirix.keyboard.ime.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.talvirix.keyboard.ime.layout.NumericKeyboardLayout
import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyboardLayout
import com.talvirix.keyboard.ime.state.KeyboardState

// Lays out the numeric keyboard: a left column with a scroll view of symbols next to the first
// three key rows, and the fourth row (if any) spanning the full width below them.
@Composable
private fun NumericKeyboardRows(
    layout: KeyboardLayout,
    keyboardState: KeyboardState,
    colors: KeyboardColors,
    containerOffset: Offset,
    onKeyPress: (Key) -> Unit,
    onKeyLongPress: (Key) -> Unit,
    onSpaceLongPress: () -> Unit,
    onSpaceReleased: (Boolean) -> Unit,
    onSpaceSwipeUpState: (Boolean) -> Unit,
    onSpaceSwipe: () -> Unit,
    onPopupShow: (PressedKeyInfo) -> Unit,
    onPopupHide: () -> Unit,
) {
    val rows = layout.rows
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp)) {
        val symbols = NumericKeyboardLayout.leftColumnSymbols
        // Each row is 48dp plus an 8dp gap, so the column is 56dp × 3 = 168dp tall.
        val rowHeight = 48.dp + 8.dp
        // The symbol column spans the height of the three key rows beside it.
        val columnHeight = rowHeight * 3
        val density = LocalDensity.current
        // Pixel sizes are worked out here because the scroll view is a classic View.
        val rowHeightPx = with(density) { rowHeight.roundToPx() }
        val gapPx = with(density) { 8.dp.roundToPx() }
        val halfGapPx = with(density) { 4.dp.roundToPx() }
        val cornerRadiusPx = with(density) { 5.dp.toPx() }
        val dividerPx = with(density) { 0.5.dp.toPx() }
        val textColor = colors.keyTextColor.toArgb()
        // The pressed highlight is more opaque in dark mode (0.18 vs 0.12) so it stays visible on
        // dark keys.
        val pressedColor = colors.actionKeyBackgroundPressed
            .copy(alpha = if (keyboardState.isDarkMode) 0.18f else 0.12f)
            .toArgb()
        // factory builds the scroll view once; update reapplies the current colours, sizes and
        // onKeyPress on each recomposition, so a theme change reaches the existing view without
        // rebuilding it.
        AndroidView(
            factory = { context ->
                newRowsScrollView(
                    gapPx, symbols, textColor, pressedColor, rowHeightPx, halfGapPx,
                    cornerRadiusPx, dividerPx, onKeyPress, context,
                )
            },
            modifier = Modifier
                .weight(1f)
                .height(columnHeight)
                .padding(horizontal = 2.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(colors.actionKeyBackground),
            update = { scrollView ->
                updateRowsScrollView(
                    gapPx, symbols, textColor, pressedColor, rowHeightPx, halfGapPx,
                    cornerRadiusPx, dividerPx, onKeyPress, scrollView,
                )
            },
        )
        // Weights 1f and 4f give the symbol column one fifth of the width and the key rows four
        // fifths.
        Column(modifier = Modifier.weight(4f)) {
            rows.take(3).forEach { row ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    // A row with fewer weights than keys gives the extra keys weight 1f instead of
                    // failing on the index.
                    row.keys.forEachIndexed { index, key ->
                        KeyboardRowKey(
                            key,
                            row.weights.getOrNull(index) ?: 1f,
                            keyboardState,
                            containerOffset,
                            onKeyPress,
                            onKeyLongPress,
                            onSpaceLongPress,
                            onSpaceReleased,
                            onSpaceSwipeUpState,
                            onSpaceSwipe,
                            onPopupShow,
                            onPopupHide,
                        )
                    }
                }
            }
        }
    }
    // Layouts with three rows or fewer have no full-width row. Only rows[3] is drawn here, so any
    // rows after it never appear.
    if (rows.size > 3) {
        val row = rows[3]
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp)) {
            row.keys.forEachIndexed { index, key ->
                KeyboardRowKey(
                    key,
                    row.weights.getOrNull(index) ?: 1f,
                    keyboardState,
                    containerOffset,
                    onKeyPress,
                    onKeyLongPress,
                    onSpaceLongPress,
                    onSpaceReleased,
                    onSpaceSwipeUpState,
                    onSpaceSwipe,
                    onPopupShow,
                    onPopupHide,
                )
            }
        }
    }
}
