package com.talvirix.keyboard.ime.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvirix.keyboard.ime.model.Key

/**
 * Part of the keyboard view: the strip of symbol tabs. It lays out the tabs
 * from tabStartIndex to tabEndIndex (inclusive), reversed when the app language
 * is Uyghur, and reports taps on each tab.
 */
@Composable
private fun RowScope.SymbolTabStrip(
    rowKeys: List<Key>,
    tabStartIndex: Int,
    tabEndIndex: Int,
    colors: KeyboardColors,
    isUyghurAppLanguage: Boolean,
    onKeyPress: (Key) -> Unit
) {
    // Weight 3f sizes the strip against its sibling keys in the same row.
    Box(
        modifier = Modifier
            .weight(3f)
            .padding(horizontal = 3.dp, vertical = 4.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(colors.symbolTabContainerBg)
            .border(1.dp, colors.symbolTabContainerBorder, RoundedCornerShape(5.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // subList end is exclusive, so the +1 keeps tabEndIndex itself: start 2, end 5 gives four
        // tabs. Requires 0 <= tabStartIndex <= tabEndIndex + 1 <= rowKeys.size or subList throws;
        // start = end + 1 gives an empty strip. Reversal only changes display order, not rowKeys.
        val tabs = rowKeys.subList(tabStartIndex, tabEndIndex + 1).let { if (isUyghurAppLanguage) it.reversed() else it }

        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every key gets an equal-weight slot, but only Key.SymbolTab draws anything, so other
            // keys in the range leave blank gaps.
            tabs.forEach { tabKey ->
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // Underline indicator under the selected tab (no background fill)
                    // Border is on the container, not individual tabs
                    if (tabKey is Key.SymbolTab) {
                        // pointerInput is keyed on tabKey so the tap detector restarts when the
                        // key changes; without the key, the lambda would keep reporting the tab
                        // from the first composition.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .pointerInput(tabKey) {
                                    detectTapGestures(onTap = { onKeyPress(tabKey) })
                                },
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = tabKey.displayText,
                                modifier = Modifier.padding(bottom = 4.dp),
                                color = if (tabKey.isSelected) {
                                    colors.symbolTabSelectedColor
                                } else {
                                    colors.symbolTabUnselectedColor
                                },
                                fontSize = 14.sp,
                                fontWeight = if (tabKey.isSelected) FontWeight.Medium else FontWeight.Normal,
                                fontFamily = UkijEkranFontFamily
                            )
                            // Selection is shown by text colour, weight and this 24dp underline
                            // together; unselected tabs get no underline.
                            if (tabKey.isSelected) {
                                Box(
                                    modifier = Modifier
                                        .width(24.dp)
                                        .height(2.dp)
                                        .background(
                                            colors.symbolTabSelectedColor,
                                            RoundedCornerShape(1.dp)
                                        )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
