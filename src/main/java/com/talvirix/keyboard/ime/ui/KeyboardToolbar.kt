/*
 * Draws the keyboard's top toolbar as one row of image buttons and reports each tap through a
 * callback, keeping no state of its own. The caller passes in the current language and whether the
 * translate bar is shown. These values pick the drawables and decide whether translate can be
 * tapped, so the caller must pass new values after handling a click. Tool buttons use
 * ToolbarImageButton and language buttons use LanguageImageButton.
 */
package com.talvirix.keyboard.ime.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.KeyboardType

/**
 * Each click only calls its lambda. Switching language or showing the translate bar is done by the
 * caller.
 */
@Composable
fun KeyboardToolbar(
    currentLanguage: KeyboardType,
    onCollapseClick: () -> Unit,
    onToolPanelClick: () -> Unit,
    onLayoutSelectorClick: () -> Unit,
    onEmojiClick: () -> Unit,
    onTranslateClick: () -> Unit,
    onLanguageClick: (KeyboardType) -> Unit,
    isTranslateBarVisible: Boolean = false,
    modifier: Modifier = Modifier
) {
    // SpaceBetween spreads the eight 30dp buttons across the width left after the 8dp side
    // padding, so the gaps change with screen width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 收起
        ToolbarImageButton(
            drawableRes = R.drawable.arrow_down,
            contentDescription = "Collapse keyboard / 收起键盘",
            onClick = onCollapseClick
        )
        // 工具面板
        ToolbarImageButton(
            drawableRes = R.drawable.app_t,
            contentDescription = "Tool panel / 工具面板",
            onClick = onToolPanelClick,
            modifier = Modifier.size(22.dp)
        )
        // 键盘布局选择器
        ToolbarImageButton(
            drawableRes = R.drawable.ime_layout_selector,
            contentDescription = "Layout selector / 布局选择器",
            onClick = onLayoutSelectorClick,
            modifier = Modifier.size(22.dp)
        )
        // 表情
        ToolbarImageButton(
            drawableRes = R.drawable.emojis,
            contentDescription = "Emojis / 表情",
            onClick = onEmojiClick,
            modifier = Modifier.size(22.dp)
        )
        // 翻译
        val isTranslateEnabled = currentLanguage != KeyboardType.ENGLISH // 英语模式禁用
        // The icon follows only isTranslateBarVisible, not isTranslateEnabled. In English mode
        // with the bar flagged visible, the selected icon still shows, faded.
        val translateIcon = if (isTranslateBarVisible) {
            R.drawable.translate_selectd
        } else {
            R.drawable.translate
        }
        // The lambda checks isTranslateEnabled again, on top of the disabled clickable, so
        // onTranslateClick fires only outside English mode.
        ToolbarImageButton(
            drawableRes = translateIcon,
            contentDescription = "Translate / 翻译",
            onClick = { if (isTranslateEnabled) onTranslateClick() },
            modifier = Modifier.size(22.dp),
            enabled = isTranslateEnabled
        )

        // 语言选择（图片按钮）
        LanguageImageButton(
            drawableRes = if (currentLanguage == KeyboardType.CHINESE) R.drawable.cn_s else R.drawable.cn,
            contentDescription = "Chinese / 中文",
            isSelected = currentLanguage == KeyboardType.CHINESE,
            onClick = { onLanguageClick(KeyboardType.CHINESE) }
        )
        // Tapping the language that is already selected still calls onLanguageClick with that same
        // type, because repeats are not filtered.
        LanguageImageButton(
            drawableRes = if (currentLanguage == KeyboardType.ENGLISH) R.drawable.en_s else R.drawable.en,
            contentDescription = "English / 英文",
            isSelected = currentLanguage == KeyboardType.ENGLISH,
            onClick = { onLanguageClick(KeyboardType.ENGLISH) }
        )
        LanguageImageButton(
            drawableRes = if (currentLanguage == KeyboardType.UYGHUR) R.drawable.uy_s else R.drawable.uy,
            contentDescription = "Uyghur / 维语",
            isSelected = currentLanguage == KeyboardType.UYGHUR,
            onClick = { onLanguageClick(KeyboardType.UYGHUR) }
        )
    }
}

/**
 * The modifier parameter sizes the Image, not the 30dp tap box, so callers change icon size
 * without changing the tap area. The collapse arrow gets the 18dp default.
 */
@Composable
private fun ToolbarImageButton(
    drawableRes: Int,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.size(18.dp),
    enabled: Boolean = true
) {
    Box(
        modifier = Modifier
            .size(30.dp)
            .clickable(
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // When disabled, graphicsLayer draws the image at 0.4 alpha, the only visual sign that
        // taps are ignored.
        Image(
            painter = painterResource(drawableRes),
            contentDescription = contentDescription,
            modifier = if (!enabled) modifier.graphicsLayer { alpha = 0.4f } else modifier
        )
    }
}

/**
 * Unlike ToolbarImageButton, modifier here goes on the outer Box and the icon is always 22dp. The
 * selected look comes only from the drawable the caller picks.
 */
@Composable
private fun LanguageImageButton(
    drawableRes: Int,
    contentDescription: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(30.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(drawableRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(22.dp)
        )
    }
}
