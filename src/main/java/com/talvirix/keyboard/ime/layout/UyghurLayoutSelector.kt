package com.talvirix.keyboard.ime.layout

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.UyghurLayoutType
import com.talvirix.keyboard.ime.ui.KeyboardColors
import com.talvirix.keyboard.ime.ui.KeyboardTheme
import com.talvirix.keyboard.ime.ui.ukijEkranFontFamily
import com.talvirix.keyboard.ime.ui.xml.model.XmlUyghurLayoutSelectorRenderSpec

/**
 * Compose twin of XmlUyghurLayoutSelectorView: a card with the 32- and 26-key options built from
 * the same render spec, so both hosts show the same titles and sizes. The back button in the
 * corner closes the selector without choosing.
 */
@Composable
fun UyghurLayoutSelector(
    currentLayout: UyghurLayoutType,
    onLayoutSelected: (UyghurLayoutType) -> Unit,
    onBackClick: () -> Unit,
    isDarkMode: Boolean,
) {
    val colors = KeyboardTheme.getColors(isDarkMode)
    val spec = XmlUyghurLayoutSelectorRenderSpec.from(current = currentLayout)
    LayoutSelectorPanel(spec.panelHeightDp, spec.cardHeightDp, spec.cardHorizontalMarginDp, colors, onBackClick) {
        // If any option aligns to the end, the whole row is pushed right, as in the XML view.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = spec.cardHorizontalPaddingDp.dp),
            horizontalArrangement = if (spec.options.any { it.alignToEnd }) Arrangement.End else Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            spec.options.forEach { option ->
                LayoutSelectorOption(
                    selected = option.selected,
                    widthDp = option.optionWidthDp,
                    heightDp = option.optionHeightDp,
                    marginDp = option.optionHorizontalMarginDp,
                    paddingHorizontalDp = option.optionHorizontalPaddingDp,
                    paddingVerticalDp = option.optionVerticalPaddingDp,
                    colors = colors,
                    onClick = { onLayoutSelected(option.type) },
                ) {
                    // Each number is the dot count of one row in the miniature keyboard icon.
                    val rows = when (option.type) {
                        UyghurLayoutType.LAYOUT_26 -> listOf(5, 4, 5, 3)
                        UyghurLayoutType.LAYOUT_32 -> listOf(5, 5, 6, 3)
                    }
                    rows.forEachIndexed { index, count ->
                        Row {
                            repeat(count) { keyIndex ->
                                // Outer keys of the last two rows are always accented.
                                val highlighted = option.selected ||
                                    (index >= rows.lastIndex - 1 && (keyIndex == 0 || keyIndex == count - 1))
                                Box(
                                    modifier = Modifier
                                        .padding(
                                            start = option.keyDotHorizontalMarginDp.dp,
                                            end = option.keyDotHorizontalMarginDp.dp,
                                            bottom = option.keyDotBottomMarginDp.dp,
                                        )
                                        .size(option.keyDotWidthDp.dp, option.keyDotHeightDp.dp)
                                        .background(
                                            if (highlighted) colors.accentColor else colors.keyHintColor,
                                            RoundedCornerShape(2.dp),
                                        )
                                )
                            }
                        }
                    }
                    Text(
                        text = option.title,
                        color = if (option.selected) colors.accentColor else colors.keyTextColor,
                        fontSize = option.titleTextSizeSp.sp,
                        fontFamily = ukijEkranFontFamily,
                        fontWeight = if (option.selected) FontWeight.Bold else FontWeight.Normal,
                        textAlign = if (option.centerTitle) TextAlign.Center else TextAlign.Start,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * The panel both selectors share: the keyboard background, a rounded card in the middle and the
 * back button at the top start.
 */
@Composable
internal fun LayoutSelectorPanel(
    panelHeightDp: Int,
    cardHeightDp: Int,
    cardHorizontalMarginDp: Int,
    colors: KeyboardColors,
    onBackClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(panelHeightDp.dp)
            .background(colors.keyboardBackground),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = cardHorizontalMarginDp.dp)
                .height(cardHeightDp.dp)
                .background(colors.keyBackground, RoundedCornerShape(24.dp)),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(4.dp)
                .size(32.dp)
                .clickable(onClick = onBackClick),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.ime_ic_keyboard),
                contentDescription = "Keyboard / 输入法",
                modifier = Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(colors.toolbarIconColor),
            )
        }
    }
}

/**
 * One option of a selector: accent-tinted with an accent border when selected, the key colour
 * with a fixed light grey border otherwise (as in the XML views).
 */
@Composable
internal fun LayoutSelectorOption(
    selected: Boolean,
    widthDp: Int,
    heightDp: Int,
    marginDp: Int,
    paddingHorizontalDp: Int,
    paddingVerticalDp: Int,
    colors: KeyboardColors,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    Column(
        modifier = Modifier
            .padding(horizontal = marginDp.dp)
            .width(widthDp.dp)
            .height(heightDp.dp)
            .background(if (selected) colors.accentColor.copy(alpha = 0.1f) else colors.keyBackground, shape)
            .border(1.5.dp, if (selected) colors.accentColor else Color(0xFFE5E7EB), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = paddingHorizontalDp.dp, vertical = paddingVerticalDp.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        content()
    }
}
