package com.talvirix.keyboard.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * 通用确认弹窗。设置页用 message/dismissText/onDismiss，历史页用 content/cancelText/onCancel，
 * 两套叫法指同一处：后者默认取前者的值。
 */
@Composable
fun ConfirmDialog(
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    message: String = "",
    dismissText: String = "",
    onDismiss: () -> Unit = {},
    showDismissButton: Boolean = true,
    content: String = message,
    cancelText: String = dismissText,
    onCancel: () -> Unit = onDismiss,
) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(title) },
        text = { Text(content) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(confirmText) }
        },
        dismissButton = if (showDismissButton) {
            { TextButton(onClick = onCancel) { Text(cancelText) } }
        } else {
            null
        },
    )
}
