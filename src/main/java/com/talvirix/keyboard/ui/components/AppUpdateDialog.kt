package com.talvirix.keyboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talvirix.keyboard.R
import com.talvirix.keyboard.network.model.AppUpdateInfo
import com.talvirix.keyboard.service.DownloadState
import kotlinx.coroutines.flow.StateFlow

/**
 * 版本更新弹窗：更新 → 下载（进度）→ 安装，失败可重试。
 * 强制更新时没有“跳过/稍后”，返回键和框外点击也关不掉。
 */
@Composable
fun AppUpdateDialog(
    updateInfo: AppUpdateInfo,
    downloadState: StateFlow<DownloadState>,
    onUpdate: () -> Unit,
    onInstall: () -> Unit,
    onSkip: () -> Unit,
    onDismiss: () -> Unit,
) {
    val state by downloadState.collectAsStateWithLifecycle()
    val force = updateInfo.forceUpdate
    val size = if (updateInfo.fileSize > 0) {
        "%.1f MB".format(updateInfo.fileSize / 1024.0 / 1024.0)
    } else {
        stringResource(R.string.update_file_size_unknown)
    }

    AlertDialog(
        onDismissRequest = { if (!force) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !force, dismissOnClickOutside = !force),
        title = { Text("${stringResource(R.string.update_new_version)} v${updateInfo.latestVersion}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${stringResource(R.string.update_package_size)}: $size", color = Color(0xFF666666))
                if (updateInfo.updateLog.isNotBlank()) {
                    Text(stringResource(R.string.update_log_title))
                    Text(updateInfo.updateLog, color = Color(0xFF666666))
                }
                when (val s = state) {
                    is DownloadState.Downloading -> {
                        LinearProgressIndicator(
                            progress = { s.progress / 100f },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text("${stringResource(R.string.update_downloading)} ${s.progress}%")
                    }
                    is DownloadState.Failed -> Text(s.message, color = Color(0xFFE53935))
                    else -> Unit
                }
            }
        },
        confirmButton = {
            when (state) {
                is DownloadState.Idle -> TextButton(onClick = onUpdate) { Text(stringResource(R.string.update_now)) }
                is DownloadState.Downloading -> TextButton(onClick = {}, enabled = false) {
                    Text(stringResource(R.string.update_downloading))
                }
                is DownloadState.Completed -> TextButton(onClick = onInstall) {
                    Text(stringResource(R.string.update_install_now))
                }
                is DownloadState.Failed -> TextButton(onClick = onUpdate) { Text(stringResource(R.string.update_retry)) }
            }
        },
        dismissButton = if (force) null else {
            {
                Row {
                    TextButton(onClick = onSkip) { Text(stringResource(R.string.update_skip_version)) }
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.update_later)) }
                }
            }
        },
    )
}
