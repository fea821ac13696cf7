package com.talvirix.keyboard.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import coil.compose.rememberAsyncImagePainter
import com.talvirix.keyboard.R
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.ui.components.ConfirmDialog
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.viewmodel.UserViewModel

/**
 * 个人信息：头像（选图→上传→更新资料）、昵称（底部弹窗修改）、微信绑定、推荐人邀请码绑定、
 * 注销账号入口和退出登录。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserInfoScreen(navController: NavHostController, userViewModel: UserViewModel) {
    val context = LocalContext.current
    val user by userViewModel.user.collectAsStateWithLifecycle()
    val isWechatBinding by userViewModel.isWechatBinding.collectAsStateWithLifecycle()
    val hasReferrer by userViewModel.hasReferrer.collectAsStateWithLifecycle()
    val isBindingReferrer by userViewModel.isBindingReferrer.collectAsStateWithLifecycle()
    val error by userViewModel.error.collectAsStateWithLifecycle()
    val successMessage by userViewModel.successMessage.collectAsStateWithLifecycle()

    val showEditNicknameSheet = remember { mutableStateOf(false) }
    val nicknameInput = remember { mutableStateOf("") }
    val showReferrerDialog = remember { mutableStateOf(false) }
    val referrerInput = remember { mutableStateOf("") }
    val showLogoutDialog = remember { mutableStateOf(false) }

    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) userViewModel.uploadAvatarAndUpdate(context, uri)
    }

    LaunchedEffect(Unit) { userViewModel.loadReferrerStatus() }
    // 服务端的失败与成功消息都以 toast 告知，显示后清掉，避免重组时重复弹出。
    LaunchedEffect(error) {
        error?.let { KatipToast.showShort(context, it); userViewModel.clearError() }
    }
    LaunchedEffect(successMessage) {
        successMessage?.let { KatipToast.showShort(context, it); userViewModel.clearSuccessMessage() }
    }
    // 注销或在别处退出后不再停留在个人信息页。
    LaunchedEffect(user) { if (user == null) navController.popBackStack() }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        TopAppBar(
            title = { Text(stringResource(R.string.userinfo)) },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            },
        )
        Column(
            modifier = Modifier
                .padding(16.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White),
        ) {
            InfoRow(stringResource(R.string.avatar), onClick = { pickAvatar.launch("image/*") }) {
                Image(
                    painter = user?.avatar?.let { rememberAsyncImagePainter(it) } ?: painterResource(R.drawable.account),
                    contentDescription = stringResource(R.string.avatar),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(40.dp).clip(CircleShape),
                )
            }
            InfoRow(stringResource(R.string.nickname), onClick = {
                nicknameInput.value = user?.username.orEmpty()
                showEditNicknameSheet.value = true
            }) { Text(user?.username.orEmpty(), color = Color(0xFF6B7280)) }
            InfoRow(
                stringResource(R.string.wechat_bind),
                onClick = if (user?.openid.isNullOrBlank()) userViewModel::bindWechat else null,
            ) {
                Text(
                    when {
                        isWechatBinding -> stringResource(R.string.wechat_binding)
                        user?.openid.isNullOrBlank() -> stringResource(R.string.wechat_bind_now)
                        else -> "✓"
                    },
                    color = Color(0xFF6B7280),
                )
            }
            InfoRow(
                stringResource(R.string.bind_referrer),
                onClick = if (hasReferrer) null else ({ showReferrerDialog.value = true }),
            ) {
                Text(
                    when {
                        hasReferrer -> stringResource(R.string.referrer_bound)
                        isBindingReferrer -> stringResource(R.string.binding)
                        else -> stringResource(R.string.bind_referrer_now)
                    },
                    color = Color(0xFF6B7280),
                )
            }
            InfoRow(stringResource(R.string.account_cancel), onClick = {
                navController.navigate(Screen.AccountCancel.route)
            }) {}
        }
        TextButton(
            onClick = { showLogoutDialog.value = true },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) { Text(stringResource(R.string.logout), color = Color(0xFFE53935), fontSize = 16.sp) }
    }

    if (showEditNicknameSheet.value) {
        val configuration = LocalConfiguration.current
        val spec = UserInfoSheetLayoutSpec.forScreen(configuration.screenHeightDp, configuration.screenWidthDp)
        ModalBottomSheet(onDismissRequest = { showEditNicknameSheet.value = false }, containerColor = Color.White) {
            Column(
                modifier = Modifier.padding(
                    start = spec.contentHorizontalPaddingDp.dp,
                    end = spec.contentHorizontalPaddingDp.dp,
                    top = spec.contentTopPaddingDp.dp,
                    bottom = spec.contentBottomPaddingDp.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(spec.controlGapDp.dp),
            ) {
                Text(
                    stringResource(R.string.nickname_edit),
                    fontSize = spec.titleFontSizeSp.sp,
                    modifier = Modifier.padding(bottom = spec.titleBottomPaddingDp.dp),
                )
                OutlinedTextField(
                    value = nicknameInput.value,
                    onValueChange = { nicknameInput.value = it },
                    singleLine = true,
                    shape = RoundedCornerShape(spec.inputCornerRadiusDp.dp),
                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = spec.inputFontSizeSp.sp),
                    trailingIcon = {
                        IconButton(
                            onClick = { nicknameInput.value = "" },
                            modifier = Modifier.size(spec.clearButtonTouchSizeDp.dp),
                        ) {
                            Icon(Icons.Filled.Clear, contentDescription = null, modifier = Modifier.size(spec.clearIconSizeDp.dp))
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(spec.inputHeightDp.dp),
                )
                Button(
                    onClick = { applyNicknameUpdate(userViewModel, nicknameInput, showEditNicknameSheet) },
                    shape = RoundedCornerShape(spec.buttonCornerRadiusDp.dp),
                    modifier = Modifier.fillMaxWidth().height(spec.buttonHeightDp.dp),
                ) { Text(stringResource(R.string.confrim_ha), fontSize = spec.buttonTextFontSizeSp.sp) }
            }
        }
    }

    if (showReferrerDialog.value) {
        AlertDialog(
            onDismissRequest = { showReferrerDialog.value = false },
            title = { Text(stringResource(R.string.bind_referrer)) },
            text = {
                OutlinedTextField(
                    value = referrerInput.value,
                    onValueChange = { referrerInput.value = it },
                    singleLine = true,
                    placeholder = { Text(stringResource(R.string.bind_referrer_hint)) },
                )
            },
            confirmButton = {
                TextButton(
                    enabled = referrerInput.value.isNotBlank(),
                    onClick = {
                        showReferrerDialog.value = false
                        userViewModel.bindReferrer(referrerInput.value.trim())
                    },
                ) { Text(stringResource(R.string.confirm_bind)) }
            },
            dismissButton = {
                TextButton(onClick = { showReferrerDialog.value = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }

    if (showLogoutDialog.value) {
        ConfirmDialog(
            title = stringResource(R.string.logout),
            message = stringResource(R.string.logout_confrim),
            confirmText = stringResource(R.string.confrim_ha),
            dismissText = stringResource(R.string.cancel),
            onConfirm = {
                showLogoutDialog.value = false
                userViewModel.logout()
            },
            onDismiss = { showLogoutDialog.value = false },
        )
    }
}

/** 一行：左侧标题，右侧内容；onClick 为空时该行不可点。 */
@Composable
private fun InfoRow(title: String, onClick: (() -> Unit)?, trailing: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, fontSize = 16.sp, color = Color(0xFF121212), modifier = Modifier.weight(1f))
        trailing()
    }
    HorizontalDivider(color = Color(0xFFF0F0F0))
}
