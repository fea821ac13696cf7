package com.talvirix.keyboard.ime.layout

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 工具面板格子项
 */
data class ToolPanelItem(
    val id: String,
    val icon: ImageVector,
    val labelResId: Int? = null,
    val label: String? = null,
    val actionType: ToolPanelActionType,
    val iconResId: Int? = null,
    val iconUrl: String? = null,
    val iconColor: Color = Color.Transparent,
    val backgroundColor: Color = Color.Transparent
)
