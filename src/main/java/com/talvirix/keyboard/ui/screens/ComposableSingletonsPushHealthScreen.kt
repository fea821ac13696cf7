package com.talvirix.keyboard.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.talvirix.keyboard.R

// 标题
internal val pushHealthTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.push_health_title),
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium,
        color = Color(0xFF121212)
    )
}

// 返回按钮图标
internal val pushHealthBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
        tint = Color(0xFF121212)
    )
}
