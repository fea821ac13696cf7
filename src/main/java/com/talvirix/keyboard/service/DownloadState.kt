package com.talvirix.keyboard.service

import java.io.File

/**
 * 更新包下载状态（更新弹窗按它显示：下载中 / 重试 / 立即安装）
 */
sealed class DownloadState {
    data object Idle : DownloadState()

    /** progress 0-100；服务端没给长度时一直是 0 */
    data class Downloading(val progress: Int) : DownloadState()

    data class Completed(val file: File) : DownloadState()

    data class Failed(val message: String) : DownloadState()
}
