/*
 * Builds the keyboard's tool panel in Compose, with a fixed dark-mode switch row above a
 * scrollable grid of four-column rows. ToolPanelLayout fetches remote promotions through
 * ServiceLocator, maps each one with toToolPanelItem, and holds them in remembered state. The grid
 * shows those items first, then the static feature items for the current presentation mode and
 * language. ToolPanelGridRow lays out each chunk of four and pads a short row, and
 * ToolPanelGridItem draws each cell. A Uyghur app language switches the panel to RTL and the
 * Uyghur font.
 */
package com.talvirix.keyboard.ime.layout

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.KeyboardPresentationMode
import com.talvirix.keyboard.ime.ui.KeyboardColors
import com.talvirix.keyboard.ime.ui.KeyboardLayoutConfig
import com.talvirix.keyboard.ime.ui.KeyboardTheme
import com.talvirix.keyboard.ime.ui.alibabaHealthFontFamily
import com.talvirix.keyboard.ime.ui.ukijEkranFontFamily
import com.talvirix.keyboard.network.model.AppPromotion
import com.talvirix.keyboard.service.ServiceLocator

/** 将 AppPromotion 转换为 ToolPanelItem */
fun AppPromotion.toToolPanelItem(): ToolPanelItem {
    // A type of 2 becomes LaunchMiniProgram and every other type value becomes OpenUrl; a null
    // originalId is passed on as an empty string rather than stopping the conversion.
    val actionType = if (type == 2) {
        ToolPanelActionType.LaunchMiniProgram(originalId ?: "", targetUrl)
    } else {
        ToolPanelActionType.OpenUrl(targetUrl)
    }
    // The id is prefixed, so promotion id 7 becomes "promotion_7". coverUrl goes into iconUrl, so
    // whenever it is non-null, ToolPanelGridItem draws the remote image and the Apps icon is never
    // shown.
    return ToolPanelItem(
        id = "promotion_$id",
        icon = Icons.Default.Apps, // 远程推广不使用此图标
        label = name,
        // labelResId 用于多语言支持，但远程推广标签来自服务器
        actionType = actionType,
        iconUrl = coverUrl
    )
}

/**
 * 工具面板布局 — 自定义网格排列
 * 远程推广项动态加载 + 功能列表静态项
 * 顶部固定深色模式切换行，下方为可滚动网格内容区
 */
@Composable
fun ToolPanelLayout(
    onItemClick: (ToolPanelItem) -> Unit,
    context: Context,
    isDarkMode: Boolean = false,
    presentationMode: KeyboardPresentationMode = KeyboardPresentationMode.DOCKED,
    onDarkModeToggle: ((Boolean) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The colors are looked up again on each recomposition, so a new isDarkMode from the caller
    // recolours the whole panel.
    val colors = KeyboardTheme.getColors(isDarkMode)
    // This one flag picks the language code for the promotion request, the layout direction, and
    // the font used for every label.
    val isAppUyghur = LanguageManager.getInstance(context).isUyghur()

    // 远程推广项状态
    val promotionItems = remember { mutableStateOf<List<ToolPanelItem>>(emptyList()) }

    // 加载推广列表
    LaunchedEffect(Unit) {
        // Keyed on Unit, the request runs once when the panel enters composition and does not run
        // again on recomposition, even if isAppUyghur changes.
        try {
            val lang = if (isAppUyghur) "ug" else "zh"
            val promotions = ServiceLocator.getPromotionList(lang)
            // Writing the state triggers a recomposition, so the promotions show up in front of
            // the static items once the request returns.
            promotionItems.value = promotions.map { it.toToolPanelItem() }
        } catch (e: Exception) {
            // On any exception the list stays empty, so the grid still renders with only the
            // feature items.
            Log.e("ToolPanelLayout", "Failed to load promotions: ${e.message}")
        }
    }

    // Uyghur 时封装为 RTL 布局
    val layoutDirection = if (isAppUyghur) LayoutDirection.Rtl else LayoutDirection.Ltr

    // Everything inside inherits this direction, so in Uyghur each row starts at the right edge,
    // and the switch row mirrors too.
    CompositionLocalProvider(
        LocalLayoutDirection provides layoutDirection
    ) {
        // The height is fixed to keysAreaHeight so the panel takes the same space as the keys. The
        // outer padding is applied before clipping, so the rounded clip sits inside the 12dp
        // margin.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(KeyboardLayoutConfig.keysAreaHeight)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(16.dp))
        ) {
            // The card background is drawn with the same 16dp shape, and the 14dp and 10dp inner
            // padding keeps content away from the rounded edge.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.toolPanelCardBackground, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .clip(RoundedCornerShape(16.dp))
            ) {
                // 深色模式切换行 (fixed, no scroll)
                DarkModeToggleRow(
                    isDarkMode = isDarkMode,
                    onToggle = { onDarkModeToggle?.invoke(it) },
                    context = context,
                    isAppUyghur = isAppUyghur,
                    colors = colors
                )

                // A thin divider, padded 8dp above and below, separates the fixed switch row from
                // the scrolling grid.
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
                    thickness = 0.5.dp,
                    color = colors.toolPanelDividerColor
                )

                // 网格内容区 (scrollable)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) {
                    // 合并远程推广项 + 功能列表静态项
                    val allItems = promotionItems.value + ToolPanelItems.featureItemsFor(presentationMode, isAppUyghur)
                    // This value is passed on to ToolPanelGridRow so that short rows are padded to
                    // the same width.
                    val columnCount = 4
                    // For example, 10 items split into rows of 4, 4 and 2; an empty list gives no
                    // rows and an empty scroll area.
                    val rows = allItems.chunked(columnCount)

                    // rowIndex is needed only to know when the last row has been reached.
                    for ((rowIndex, rowItems) in rows.withIndex()) {
                        ToolPanelGridRow(
                            items = rowItems,
                            columnCount = columnCount,
                            onItemClick = onItemClick,
                            context = context,
                            isAppUyghur = isAppUyghur,
                            labelColor = colors.toolPanelLabelColor
                        )
                        // The gap goes only between rows, so three rows get two 12dp spacers and
                        // nothing trails after the last one.
                        if (rowIndex < rows.size - 1) {
                            Spacer(modifier = Modifier.height(12.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * The switch hands the new checked value to onToggle but keeps no state of its own. The icon and
 * switch only change once the caller passes back a new isDarkMode.
 */
@Composable
private fun DarkModeToggleRow(
    isDarkMode: Boolean,
    onToggle: (Boolean) -> Unit,
    context: Context,
    isAppUyghur: Boolean,
    colors: KeyboardColors
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .padding(horizontal = 4.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = if (isDarkMode) Icons.Default.DarkMode else Icons.Default.LightMode,
                contentDescription = "Dark mode / 深色模式",
                modifier = Modifier.size(16.dp),
                tint = colors.toolPanelToggleIconColor
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = context.getString(R.string.tool_panel_dark_mode),
                color = colors.toolPanelToggleLabelColor,
                fontSize = 13.sp,
                fontFamily = if (isAppUyghur) ukijEkranFontFamily else alibabaHealthFontFamily
            )
        }
        // scale(0.6f) shrinks only the drawing, so the switch still takes its full measured size
        // inside the 28dp row.
        Switch(
            checked = isDarkMode,
            onCheckedChange = onToggle,
            modifier = Modifier
                .scale(0.6f),
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = colors.toolPanelToggleTrackOn,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = colors.toolPanelToggleTrackOff
            )
        )
    }
}

/**
 * 工具面板行 — 等宽单元格排列
 */
@Composable
private fun ToolPanelGridRow(
    items: List<ToolPanelItem>,
    columnCount: Int = 4,
    onItemClick: (ToolPanelItem) -> Unit,
    context: Context,
    isAppUyghur: Boolean,
    labelColor: Color = Color(0xFF6B7280)
) {
    // Every child carries weight(1f), so each cell gets an equal share of the width and
    // SpaceEvenly has no leftover space to spread.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        for (item in items) {
            ToolPanelGridItem(
                item = item,
                onClick = { onItemClick(item) },
                context = context,
                isAppUyghur = isAppUyghur,
                labelColor = labelColor,
                modifier = Modifier.weight(1f)
            )
        }
        // Fill remaining cells with spacers
        val emptyCount = columnCount - items.size
        // With 2 items and 4 columns, two weighted spacers fill the gap so the real cells keep a
        // quarter width each. If items outnumber columns, the range is empty and no spacers are
        // added.
        for (i in 0 until emptyCount) {
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * 单个工具面板图标项 · 等宽单元格
 */
@Composable
private fun ToolPanelGridItem(
    item: ToolPanelItem,
    onClick: () -> Unit,
    context: Context,
    isAppUyghur: Boolean,
    labelColor: Color = Color(0xFF6B7280),
    modifier: Modifier = Modifier
) {
    // clickable comes before padding, so the 4dp side padding is part of the touch area.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 0.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The server or literal label wins. Otherwise the string resource is used, and with
        // neither, the text shows empty and the icon has no description.
        val label = item.label ?: item.labelResId?.let { context.getString(it) }
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .then(
                    if (item.backgroundColor != Color.Transparent) {
                        Modifier.background(item.backgroundColor)
                    } else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon source is chosen in order: a remote URL, then a drawable resource, then the
            // vector. For the vector, a Transparent iconColor becomes Unspecified, which leaves
            // the vector's own colours untinted.
            if (item.iconUrl != null) {
                // 远程推广封面图 (Coil async loading)
                AsyncImage(
                    model = item.iconUrl,
                    contentDescription = label,
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(8.dp))
                )
            } else if (item.iconResId != null) {
                // 自定义 drawable 资源
                Image(
                    painter = painterResource(id = item.iconResId),
                    contentDescription = label,
                    modifier = Modifier.size(32.dp)
                )
            } else {
                // ImageVector 图标
                Icon(
                    imageVector = item.icon,
                    contentDescription = label,
                    modifier = Modifier.size(18.dp),
                    tint = if (item.iconColor != Color.Transparent) item.iconColor else Color.Unspecified
                )
            }
        }
        // This 4dp gap separates the 36dp icon box from the label below it.
        Spacer(modifier = Modifier.height(4.dp))
        // The label is limited to one centred line, and longer labels are cut off with an ellipsis
        // so that every cell in a row stays the same height.
        Text(
            text = label ?: "",
            color = labelColor,
            fontSize = 11.sp,
            fontFamily = if (isAppUyghur) ukijEkranFontFamily else alibabaHealthFontFamily,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
