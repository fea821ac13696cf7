package com.talvirix.keyboard.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvirix.keyboard.R

// 返回按钮图标
internal val sharePromotionBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        tint = Color(0xFF121212)
    )
}

// 复制邀请码按钮内容（图标 + 文字）
internal val sharePromotionCopyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.copy_invite_code), fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color.White)
}
