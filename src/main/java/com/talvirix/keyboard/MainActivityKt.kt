/*
 * Declares a Compose preview that renders only the app theme, with no content inside.
 */
@file:JvmName("MainActivityKt")

package com.talvirix.keyboard

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.talvirix.keyboard.ui.theme.KatipTheme

@Preview(showBackground = true)
@Composable
fun AppPreview() {
    KatipTheme {
        // 预览界面内容
    }
}
