package com.talvirix.keyboard.ime.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvirix.keyboard.ime.model.ChineseInputMode
import com.talvirix.keyboard.ime.ui.alibabaHealthFontFamily
import com.talvirix.keyboard.ime.ui.KeyboardTheme
import com.talvirix.keyboard.ime.ui.xml.model.XmlChineseLayoutIcon
import com.talvirix.keyboard.ime.ui.xml.model.XmlChineseLayoutSelectorRenderSpec

/**
 * Compose twin of the XML Chinese layout selector: pinyin and handwriting options from
 * XmlChineseLayoutSelectorRenderSpec, on the same panel as the Uyghur selector.
 */
@Composable
fun ChineseLayoutSelector(
    currentMode: ChineseInputMode,
    onModeSelected: (ChineseInputMode) -> Unit,
    onBackClick: () -> Unit,
    isDarkMode: Boolean,
) {
    val colors = KeyboardTheme.getColors(isDarkMode)
    val spec = XmlChineseLayoutSelectorRenderSpec.from(current = currentMode)
    LayoutSelectorPanel(spec.panelHeightDp, spec.cardHeightDp, spec.cardHorizontalMarginDp, colors, onBackClick) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = spec.cardHorizontalPaddingDp.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            spec.options.forEach { option ->
                val tint = if (option.selected) colors.accentColor else colors.keyTextColor
                LayoutSelectorOption(
                    selected = option.selected,
                    widthDp = option.optionWidthDp,
                    heightDp = option.optionHeightDp,
                    marginDp = option.optionHorizontalMarginDp,
                    paddingHorizontalDp = option.optionHorizontalPaddingDp,
                    paddingVerticalDp = option.optionVerticalPaddingDp,
                    colors = colors,
                    onClick = { onModeSelected(option.mode) },
                ) {
                    Icon(
                        imageVector = when (option.icon) {
                            XmlChineseLayoutIcon.KEYBOARD -> Icons.Default.Keyboard
                            XmlChineseLayoutIcon.EDIT -> Icons.Default.Edit
                        },
                        contentDescription = option.title,
                        modifier = Modifier.size(option.iconSizeDp.dp),
                        tint = tint,
                    )
                    Text(
                        text = option.title,
                        color = tint,
                        fontSize = option.titleTextSizeSp.sp,
                        fontFamily = alibabaHealthFontFamily,
                        fontWeight = if (option.selected) FontWeight.Bold else FontWeight.Normal,
                        textAlign = if (option.centerTitle) TextAlign.Center else TextAlign.Start,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
