/*
 * Builds a KatipToastHelper from the composition's context. It is not remembered, so each
 * recomposition creates a new helper.
 */
@file:JvmName("KatipToastKt")

package com.talvirix.keyboard.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * 在 Compose 中获取 KatipToastHelper 实例
 */
@Composable
fun rememberKatipToast(): KatipToastHelper {
    val context = LocalContext.current
    return KatipToastHelper(context)
}
