package com.talvirix.keyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.ui.components.ConfirmDialog
import com.talvirix.keyboard.viewmodel.UserViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 注销账号：勾选已了解 → 向绑定的手机号发验证码（60 秒后可重发；没有手机号时先去绑定）→
 * 填写验证码 → 再次确认后注销，退出登录并回到主页。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountCancelScreen(navController: NavHostController, userViewModel: UserViewModel) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val userState = userViewModel.user.collectAsState()
    val understood = remember { mutableStateOf(false) }
    val verificationCode = remember { mutableStateOf("") }
    val countdownSend = remember { mutableIntStateOf(0) }
    val isSubmitting = remember { mutableStateOf(false) }
    val showConfirmDialog = remember { mutableStateOf(false) }
    val hasPhone = !userState.value?.phone.isNullOrBlank()
    // 两个操作都在结束时弹 toast、导航，放在主线程上继续，不依赖组合所用的调度器。

    // 重发倒计时：sendAccountCancelCode 成功后置为 60，这里每秒减一。
    LaunchedEffect(countdownSend.intValue) {
        if (countdownSend.intValue > 0) {
            delay(1000)
            countdownSend.intValue -= 1
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        TopAppBar(
            title = { Text(stringResource(R.string.account_cancel_title)) },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            },
        )
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.account_cancel_step1_title), fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(stringResource(R.string.account_cancel_step1_desc), fontSize = 14.sp, color = Color(0xFF6B7280))
            // 整行可点，勾选框只显示状态。
            Row(
                modifier = Modifier.toggleable(value = understood.value, onValueChange = { understood.value = it }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = understood.value, onCheckedChange = null)
                Text(stringResource(R.string.account_cancel_step1_checkbox), fontSize = 14.sp)
            }

            if (!hasPhone) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.account_cancel_bind_phone_first),
                        fontSize = 14.sp,
                        color = Color(0xFFE53935),
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = {
                        navController.navigate(Screen.PhoneNumberVerification.createRoute(isBindingPhone = true))
                    }) { Text(stringResource(R.string.account_cancel_to_bind)) }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = verificationCode.value,
                    onValueChange = { verificationCode.value = it.filter(Char::isDigit) },
                    placeholder = { Text(stringResource(R.string.account_cancel_step2_placeholder)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    enabled = understood.value && hasPhone && countdownSend.intValue == 0,
                    onClick = { coroutineScope.launch(Dispatchers.Main) { sendAccountCancelCode(userState, context, countdownSend) } },
                ) {
                    Text(
                        if (countdownSend.intValue > 0) {
                            "${countdownSend.intValue}${stringResource(R.string.account_cancel_seconds)}"
                        } else {
                            stringResource(R.string.account_cancel_step2_send)
                        }
                    )
                }
            }

            Button(
                enabled = understood.value && verificationCode.value.isNotBlank() && !isSubmitting.value,
                onClick = { showConfirmDialog.value = true },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.account_cancel_step3_confirm)) }
        }
    }

    if (showConfirmDialog.value) {
        ConfirmDialog(
            title = stringResource(R.string.account_cancel_title),
            message = stringResource(R.string.account_cancel_confirm_again),
            confirmText = stringResource(R.string.account_cancel_step3_confirm),
            dismissText = stringResource(R.string.cancel),
            onConfirm = {
                showConfirmDialog.value = false
                coroutineScope.launch(Dispatchers.Main) {
                    cancelAccountAndLeave(isSubmitting, verificationCode, userViewModel, context, navController)
                }
            },
            onDismiss = { showConfirmDialog.value = false },
        )
    }
}
