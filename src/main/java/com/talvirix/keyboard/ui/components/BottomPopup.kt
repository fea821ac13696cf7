package com.talvirix.keyboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvirix.keyboard.R

/**
 * 底部弹窗。dismissOnOutsideClick 为 false 时点外部、下滑都关不掉，只能由内容里的操作关闭
 * （如登录拦截）。
 */
@Composable
fun BottomPopup(
    showDialog: Boolean,
    onDismiss: () -> Unit,
    dismissOnOutsideClick: Boolean = true,
    showDragHandle: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!showDialog) return
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || dismissOnOutsideClick },
    )
    ModalBottomSheet(
        onDismissRequest = { if (dismissOnOutsideClick) onDismiss() },
        sheetState = sheetState,
        dragHandle = if (showDragHandle) {
            { BottomSheetDefaults.DragHandle() }
        } else {
            null
        },
        content = content,
    )
}

/** 未登录时的底部弹窗内容：去登录（一键登录），或用其他手机号登录。 */
@Composable
fun LoginBottomDialogContent(
    onLogin: () -> Unit,
    onPhoneLogin: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = stringResource(R.string.toast_please_login_first), fontSize = 16.sp)
        Button(onClick = onLogin, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.login))
        }
        TextButton(onClick = onPhoneLogin) {
            Text(stringResource(R.string.other_phone_number_login))
        }
    }
}
