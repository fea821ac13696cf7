/*
 * Draws the clipboard panel of the keyboard as Compose UI: a fixed-height column holding a title
 * bar and then either an empty-state message or a scrolling list of clipboard cards. ClipboardView
 * reads the items and dark-mode flag from KeyboardState and the language from LanguageManager,
 * then passes colours, the Uyghur flag and the callbacks down to ClipboardTitleBar and
 * ClipboardItemCard. No state is kept here; every tap is handed back through a callback, so
 * deleting, pasting, translating and closing the panel all happen in the caller. The Uyghur flag
 * chooses the font family and swaps the two title-bar buttons.
 */
package com.talvirix.keyboard.ime.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.data.database.entity.ClipboardItemEntity
import com.talvirix.keyboard.ime.state.KeyboardState

/**
 * 剪贴板面板 Composable
 *
 * 包含一个 LazyColumn 显示所有剪贴板条目。
 * 每条记录为卡片样式：点击卡片触发 onItemClick，翻译按钮触发 onTranslateClick。
 */
@Composable
fun ClipboardView(
    keyboardState: KeyboardState,
    onItemClick: (ClipboardItemEntity) -> Unit,
    onTranslateClick: (ClipboardItemEntity) -> Unit,
    onDeleteAllClick: () -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The isUyghur flag chosen here sets the font family in every Text below, and the context
    // returned by applyLanguage is the only one used for string lookups in this panel.
    val context = LocalContext.current
    val langManager = LanguageManager.getInstance(context)
    val isUyghur = langManager.isUyghur()
    val localizedContext = langManager.applyLanguage(context)
    // The palette depends only on keyboardState.isDarkMode, so the panel recomposes with new
    // colours whenever that flag changes.
    val colors = KeyboardTheme.getColors(keyboardState.isDarkMode)
    val clipboardItems = keyboardState.clipboardItems

    // The column has a fixed panelHeight. The title bar takes 40dp, and the empty box or the list
    // takes the rest through weight(1f), so the panel keeps the same height whether or not there
    // are items.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(KeyboardLayoutConfig.panelHeight)
            .background(colors.emojiBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── 标题栏（返回按钮 + 标题 + 清空全部按钮）──
        ClipboardTitleBar(isUyghur, localizedContext, colors, onDeleteAllClick, onBackClick)

        // ── 剪贴板条目列表 ──
        if (clipboardItems.isEmpty()) {
            // 空状态
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // The empty message uses the same font rule as the cards, so the Uyghur and
                // non-Uyghur text styles stay consistent.
                Text(
                    text = localizedContext.getString(R.string.clipboard_empty),
                    color = colors.emojiTitleColor,
                    fontSize = 14.sp,
                    fontFamily = if (isUyghur) {
                        ukijEkranFontFamily
                    } else {
                        alibabaHealthFontFamily
                    }
                )
            }
        } else {
            // The outer 12dp horizontal padding matches the title bar's side padding, so the cards
            // line up with its buttons. contentPadding adds 6dp above the first card and below the
            // last, and spacedBy adds 8dp between cards.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                contentPadding = PaddingValues(
                    horizontal = 0.dp,
                    vertical = 6.dp
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by id lets Compose keep each card's identity when items are added or
                // removed. Compose's lazy lists throw if two entries share a key, so ids in
                // clipboardItems must be unique.
                items(clipboardItems, key = { it.id }) { entity ->
                    ClipboardItemCard(
                        entity = entity,
                        isUyghur = isUyghur,
                        colors = colors,
                        onClick = { onItemClick(entity) },
                        onTranslateClick = { onTranslateClick(entity) }
                    )
                }
            }
        }
    }
}

/**
 * 剪贴板面板标题栏：清空全部 + 标题 + 返回键盘，维吾尔语时左右互换
 */
@Composable
private fun ClipboardTitleBar(
    isUyghur: Boolean,
    context: Context,
    colors: KeyboardColors,
    onDeleteAllClick: () -> Unit,
    onBackClick: () -> Unit
) {
    // SpaceBetween with three children pins the first button to the start and the last to the end.
    // Both buttons are 32dp wide, so the title sits in the exact middle of the 40dp-high row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both branches build the same three children in opposite order. For Uyghur the keyboard
        // (back) button comes first and the delete button last; otherwise delete comes first and
        // back last. The title font also differs between the branches.
        if (isUyghur) {
            // RTL: 返回按钮在左，标题居中，清空按钮在右
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clickable(onClick = onBackClick),
                contentAlignment = Alignment.Center
            ) {
                // The keyboard drawable is an Image, so its colour comes from a ColorFilter tint
                // with toolbarIconColor. The delete icon is tinted with emojiTitleColor instead.
                Image(
                    painter = painterResource(R.drawable.ime_ic_keyboard),
                    contentDescription = "Keyboard / 输入法",
                    modifier = Modifier.size(20.dp),
                    colorFilter = ColorFilter.tint(colors.toolbarIconColor)
                )
            }
            Text(
                text = context.getString(R.string.clipboard_title),
                color = colors.emojiTitleColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = ukijEkranFontFamily
            )
            // 清空按钮
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clickable(onClick = onDeleteAllClick),
                contentAlignment = Alignment.Center
            ) {
                // The 20dp icon sits inside a 32dp clickable box, so the touch area is larger than
                // the icon itself.
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Delete all / 清空全部",
                    modifier = Modifier.size(20.dp),
                    tint = colors.emojiTitleColor
                )
            }
        } else {
            // LTR: 清空按钮在左，标题居中，返回按钮在右
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clickable(onClick = onDeleteAllClick),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Delete all / 清空全部",
                    modifier = Modifier.size(20.dp),
                    tint = colors.emojiTitleColor
                )
            }
            // The title string comes from the localized context passed in by ClipboardView, not
            // from LocalContext.
            Text(
                text = context.getString(R.string.clipboard_title),
                color = colors.emojiTitleColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = alibabaHealthFontFamily
            )
            // 返回键盘按钮
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clickable(onClick = onBackClick),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.ime_ic_keyboard),
                    contentDescription = "Keyboard / 输入法",
                    modifier = Modifier.size(20.dp),
                    colorFilter = ColorFilter.tint(colors.toolbarIconColor)
                )
            }
        }
    }
}

/**
 * 剪贴板卡片项
 *
 * - 翻译按钮在左侧（accentColor 背景 + Translate 图标）
 * - 文本在右侧，最多显示 3 行，超出显示省略号。
 * - 整个卡片可点击。
 */
@Composable
private fun ClipboardItemCard(
    entity: ClipboardItemEntity,
    isUyghur: Boolean,
    colors: KeyboardColors,
    onClick: () -> Unit,
    onTranslateClick: () -> Unit
) {
    // Modifier order matters here. clip comes before background, so the fill has rounded corners.
    // clickable comes after clip, so the press ripple is also clipped. padding comes last, so the
    // whole padded card, including its margins, responds to onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.keyBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 翻译按钮（在左侧）
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colors.accentColor.copy(alpha = 0.1f))
                .clickable(onClick = onTranslateClick),
            contentAlignment = Alignment.Center
        ) {
            // The translate box has its own clickable, which takes taps inside its 32dp square. A
            // tap on it calls onTranslateClick only, not the card's onClick.
            Icon(
                imageVector = Icons.Default.Translate,
                contentDescription = "Translate / 翻译",
                modifier = Modifier.size(18.dp),
                tint = colors.accentColor
            )
        }

        // This fixed 10dp gap keeps the text from touching the translate button.
        Spacer(modifier = Modifier.width(10.dp))

        // 文本（最多显示三行，超出显示省略号）
        val textFontFamily = if (isUyghur) {
            ukijEkranFontFamily
        } else {
            alibabaHealthFontFamily
        }

        // weight(1f) gives the text all the width left after the 32dp button and the 10dp spacer.
        // Longer entries are cut at the third line with an ellipsis, so each card is at most three
        // lines of text tall.
        Text(
            text = entity.text,
            modifier = Modifier.weight(1f),
            color = colors.keyTextColor,
            fontSize = 14.sp,
            fontFamily = textFontFamily,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3
        )
    }
}
