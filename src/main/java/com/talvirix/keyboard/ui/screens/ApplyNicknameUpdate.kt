/*
 * Passes the current nickname input to UserViewModel.updateNickname, then sets the sheet flag to
 * false, so the edit-nickname sheet closes as soon as that call returns.
 */
package com.talvirix.keyboard.ui.screens

import androidx.compose.runtime.MutableState

import com.talvirix.keyboard.viewmodel.UserViewModel

/** 提交昵称并关闭修改昵称弹窗。 */
internal fun applyNicknameUpdate(
    viewModel: UserViewModel,
    nicknameInput: MutableState<String>,
    showEditNicknameSheet: MutableState<Boolean>
) {
    viewModel.updateNickname(nicknameInput.value)
    showEditNicknameSheet.value = false
}
