/*
 * Drives the main screen. It holds the selected tab and the home ads with their loading and error
 * flags, runs the app-update flow, and sends one-shot UI events. The update path goes like this:
 * checkUpdate stores an AppUpdateInfo and shows the dialog. startDownload and skipUpdate then read
 * that stored info, and downloadState mirrors the download manager. dismissUpdateDialog closes the
 * dialog and resets the download manager. The one-shot events go through SharedFlows with no
 * replay. An event emitted while nothing is collecting is dropped.
 */
package com.talvirix.keyboard.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvirix.keyboard.network.model.AppUpdateInfo
import com.talvirix.keyboard.network.model.HomeAd
import com.talvirix.keyboard.service.DownloadState
import com.talvirix.keyboard.service.ServiceLocator
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 主页面ViewModel
 * 管理标签页状态和主页面相关业务逻辑
 */
class MainViewModel : ViewModel() {
    
    // 标签页状态：0=主页，1=翻译，2=账户
    private val _selectedTab = MutableStateFlow(0)
    /**
     * Each switch method writes a fixed index here, and switchToTab writes any index it is given.
     */
    val selectedTab: StateFlow<Int> = _selectedTab
    
    /**
     * 切换到主页
     */
    fun switchToHome() {
        _selectedTab.value = 0
    }
    
    /**
     * 切换到翻译
     */
    fun switchToTranslate() {
        _selectedTab.value = 1
    }
    
    /**
     * 切换到账户
     */
    fun switchToAccount() {
        _selectedTab.value = 2
    }
    
    /**
     * 根据标签索引切换
     */
    fun switchToTab(tab: Int) {
        // The index is stored as given with no range check, so callers must pass 0, 1 or 2 to
        // match the tab mapping.
        _selectedTab.value = tab
    }

    private val homeService = ServiceLocator.homeService
    private val appUpdateService = ServiceLocator.appUpdateService
    /**
     * Must stay declared above downloadState. Property initializers run in declaration order, and
     * downloadState reads this field.
     */
    private val apkDownloadManager = ServiceLocator.apkDownloadManager

    private val _homeAds = MutableStateFlow<List<HomeAd>>(emptyList())
    val homeAds: StateFlow<List<HomeAd>> = _homeAds

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    fun loadHomeAds() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            homeService.getHomeAdsList()
                .onSuccess { list -> _homeAds.value = list }
                .onFailure { e -> _error.value = e.message ?: "Failed to load ads" }
            _isLoading.value = false
        }
    }

    fun clearError() {
        _error.value = null
    }

    // ===== 应用更新 =====

    private val _updateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    val updateInfo: StateFlow<AppUpdateInfo?> = _updateInfo

    private val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog

    val downloadState: StateFlow<DownloadState> = apkDownloadManager.downloadState

    // 一次性事件：手动检查更新但已是最新版本时发射
    private val _alreadyLatest = MutableSharedFlow<Unit>()
    /**
     * With no replay, a collector only receives signals emitted while it is subscribed.
     */
    val alreadyLatest: SharedFlow<Unit> = _alreadyLatest.asSharedFlow()

    /** 检查版本更新。force=true 为手动检查 */
    fun checkUpdate(force: Boolean = false) {
        // With force=false, a missing update and a failed check both stay silent. With force=true,
        // a missing update emits alreadyLatest and a failure sets error.
        viewModelScope.launch {
            appUpdateService.checkUpdate(force)
                .onSuccess { info ->
                    if (info != null) {
                        // The info is stored before the dialog is shown, so startDownload and
                        // skipUpdate find it when the user acts on the dialog.
                        _updateInfo.value = info
                        _showUpdateDialog.value = true
                    } else if (force) {
                        // 手动检查未命中：已是最新版本
                        _alreadyLatest.emit(Unit)
                    }
                }
                .onFailure { e ->
                    if (force) _error.value = e.message ?: "检查更新失败"
                }
        }
    }

    /** 开始下载 APK */
    fun startDownload() {
        // Does nothing until checkUpdate has found an update.
        val info = _updateInfo.value ?: return
        viewModelScope.launch {
            apkDownloadManager.download(info.downloadUrl, info.latestVersion, info.md5)
        }
    }

    /** 获取下载完成的 APK 文件 */
    fun getDownloadedApkFile(): File? {
        // This reads a snapshot at call time. It is null unless the download has reached
        // Completed.
        val state = apkDownloadManager.downloadState.value
        return if (state is DownloadState.Completed) state.file else null
    }

    /** 跳过此版本 */
    fun skipUpdate() {
        val info = _updateInfo.value ?: return
        appUpdateService.skipVersion(info.latestVersion)
        // Skipping also goes through dismissUpdateDialog, so the download manager is reset here
        // too.
        dismissUpdateDialog()
    }

    /** 关闭更新弹窗 */
    fun dismissUpdateDialog() {
        _showUpdateDialog.value = false
        // Every way of closing the dialog runs this reset.
        apkDownloadManager.reset()
    }

    // ===== 一次性事件：请求打开键盘设置页，UI 侧负责跳转 =====
    private val _openKeyboardSettings = MutableSharedFlow<Unit>()
    val openKeyboardSettings: SharedFlow<Unit> = _openKeyboardSettings.asSharedFlow()

    fun requestOpenKeyboardSettings() {
        // emit is a suspend call, so it is launched in viewModelScope. The UI collects this flow
        // and performs the navigation itself.
        viewModelScope.launch { _openKeyboardSettings.emit(Unit) }
    }
}
