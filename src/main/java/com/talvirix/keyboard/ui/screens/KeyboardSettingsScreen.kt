/*
 * Renders the keyboard settings page as a column of switch rows that runs right to left or left to
 * right. Each row mirrors a value that is read once from KeyboardSettingsManager, from
 * OverlayTranslatePreference or from the system notification state into remembered state, and each
 * change is written straight back. The floating-translate and notification switches do more than
 * store a flag: they check the overlay, accessibility and POST_NOTIFICATIONS grants and send the
 * user to dialogs, to PermissionRequesterActivity or to system settings. A lifecycle observer
 * re-reads the real grant state on every ON_RESUME, so returning from system settings updates the
 * switches. The handwriting switch starts or cancels a download coroutine that reports progress
 * through two shared MutableState values, which the row shows as its summary.
 */
package com.talvirix.keyboard.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavHostController
import com.talvirix.keyboard.KeyboardSettingsManager
import com.talvirix.keyboard.PermissionRequesterActivity
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.ui.alibabaHealthFontFamily
import com.talvirix.keyboard.ime.ui.ukijEkranFontFamily
import com.talvirix.keyboard.overlay.OverlayPermissionHelper
import com.talvirix.keyboard.preference.OverlayTranslatePreference
import com.talvirix.keyboard.push.JPushInitializer
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.ui.components.ConfirmDialog
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.ui.theme.Blue40
import com.talvirix.keyboard.overlay.FloatingTranslateAccessibilityService
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * Keyboard 设置页。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeyboardSettingsScreen(navController: NavHostController) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember keeps one manager reference across recompositions, and every plain toggle below
    // assigns its property on this same reference.
    val settingsManager = remember { KeyboardSettingsManager.getInstance(context) }
    // This call is not wrapped in remember, so getInstance runs on every recomposition. The
    // isUyghur value read here drives both the font family and the layout direction of the whole
    // page.
    val languageManager = com.talvirix.keyboard.LanguageManager.getInstance(context)
    val isUyghur = languageManager.isUyghur

    // Pinyin reading setting state
    val candidateShowPinyin = remember {
        // Each initial value is read only when the state is first remembered. A change made
        // elsewhere while this composable stays in composition is not picked up here.
        mutableStateOf(settingsManager.candidateShowPinyin)
    }

    // Key sound toggle state
    val keySoundEnabled = remember {
        mutableStateOf(settingsManager.keySoundEnabled)
    }
    
    // Key vibration toggle state
    val keyVibrationEnabled = remember {
        mutableStateOf(settingsManager.keyVibrationEnabled)
    }
    
    // Cloud user word toggle state
    val cloudUserWordEnabled = remember {
        mutableStateOf(settingsManager.cloudUserWordEnabled)
    }
    val uyghurCandidateMatchingEnabled = remember {
        mutableStateOf(settingsManager.uyghurCandidateMatchingEnabled)
    }

    // Handwriting settings
    val handwritingModelEnabled = remember {
        mutableStateOf(settingsManager.handwritingModelEnabled)
    }
    // This is true only while downloadHandwritingCoroutine runs, and the summary line gives it
    // priority over handwritingStatus.
    val isHandwritingDownloading = remember { mutableStateOf(false) }
    // Holds the most recently launched download, so turning the switch off can cancel it and wait
    // for it before the model is deleted.
    val handwritingDownloadJob = remember { mutableStateOf<Job?>(null) }
    // An empty string means there is no status text, and the summary then falls back to the
    // default description. The value is set to the downloading, downloaded or failed text and is
    // cleared after a delete.
    val handwritingStatus = remember { mutableStateOf("") }

    // Check if model is already downloaded when entering settings page
    LaunchedEffect(Unit) {
        val recognizer = ServiceLocator.getHandwritingRecognizer()
        if (recognizer.isModelDownloaded()) {
            handwritingStatus.value = context.getString(R.string.keyboard_settings_handwriting_model_downloaded)
        }
    }

    // Overlay translate setting state
    val overlayTranslateEnabled = remember {
        // This flag comes from OverlayTranslatePreference, not from settingsManager. The toggle
        // and both permission-dialog dismiss paths write it back through setEnabled.
        mutableStateOf(OverlayTranslatePreference.isEnabled(context))
    }
    val showNotificationSettings = remember {
        // Starts from the combined system check: app notifications must be enabled and, on Android
        // 13 and later, POST_NOTIFICATIONS must also be granted.
        mutableStateOf(isNotificationPermissionEnabled(context))
    }
    // The scope is tied to this composition, so leaving the screen cancels every coroutine
    // launched from it, including a running handwriting download.
    val coroutineScope = rememberCoroutineScope()

    // Because the permission checks use else-if, each check sets at most one of the overlay and
    // accessibility flags. Every dialog clears its own flag when it closes.
    val showOverlayPermissionDialog = remember { mutableStateOf(false) }
    val showAccessibilityDialog = remember { mutableStateOf(false) }
    val showDebugDialog = remember { mutableStateOf(false) }

    // 返回设置页时刷新系统通知授权真实状态
    DisposableEffect(lifecycleOwner, overlayTranslateEnabled.value) {
        // Keying the effect on overlayTranslateEnabled.value disposes and re-registers the
        // observer whenever the switch flips, so the closure always reads the current value. A
        // lifecycle that is already resumed delivers ON_RESUME to a newly added observer, so the
        // check below also runs right after each re-registration.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Refreshes the notification switch from the real system state, so a change made
                // in system settings shows when the user returns.
                showNotificationSettings.value = isNotificationPermissionEnabled(context)
                // Pushes the current notification state to the push service on every resume,
                // whatever the overlay feature is doing.
                JPushInitializer.syncPushServiceState(context)
                // The permission checks run only while the feature is switched on; with it off,
                // missing permissions raise no dialog.
                if (overlayTranslateEnabled.value) {
                    val hasOverlay = OverlayPermissionHelper.hasOverlayPermission(context)
                    val hasAccessibility = OverlayPermissionHelper.isAccessibilityEnabled(context, FloatingTranslateAccessibilityService::class.java)
                    // The overlay permission is checked before accessibility, so the user sees one
                    // dialog at a time. For example, with overlay granted and accessibility off,
                    // only the accessibility dialog appears.
                    if (!hasOverlay) {
                        showOverlayPermissionDialog.value = true
                    } else if (!hasAccessibility) {
                        showAccessibilityDialog.value = true
                    } else {
                        // Both permissions granted
                        OverlayTranslatePreference.touchRefresh(context)
                        // This runs after touchRefresh. The coroutine checks the accessibility
                        // service once more and, if it reads as disabled, opens the debug dialog
                        // that links to accessibility settings.
                        coroutineScope.launch {
                            if (!OverlayPermissionHelper.isAccessibilityEnabled(context, FloatingTranslateAccessibilityService::class.java)) {
                                showDebugDialog.value = true
                            }
                        }
                    }
                }
            }
        }
        // The observer is removed in onDispose, so leaving the screen or re-keying the effect
        // never leaves a second observer attached.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // A Uyghur interface uses ukijEkranFontFamily and any other language uses
    // alibabaHealthFontFamily. The chosen family is passed to the title and summary of every row.
    val fontFamilies = if (isUyghur) ukijEkranFontFamily else alibabaHealthFontFamily

    // Overrides the layout direction for everything below: RTL for Uyghur and LTR otherwise. The
    // back arrow is an AutoMirrored icon, so it flips along with the direction.
    CompositionLocalProvider(
        androidx.compose.ui.platform.LocalLayoutDirection provides if (isUyghur) LayoutDirection.Rtl else LayoutDirection.Ltr
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF5F5F5)),
        ) {
            TopAppBar(
                title = { Text(text = stringResource(R.string.keyboard_settings_title)) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null
                        )
                    }
                },
                colors =
                    androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.White,
                        titleContentColor = Color(0xFF121212),
                        navigationIconContentColor = Color(0xFF121212),
                    ),
            )

            // verticalScroll is applied before padding, so the 16.dp padding scrolls along with
            // the card instead of staying fixed.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            ) {
                // 常规设置
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        // 悬浮翻译设置（首项）
                        SettingSwitchRow(
                            icon = Icons.Default.Translate,
                            title = stringResource(R.string.overlay_translate_title),
                            summary = stringResource(R.string.overlay_translate_summary),
                            checked = overlayTranslateEnabled.value,
                            onCheckedChange = { enabled ->
                                if (enabled) {
                                    // The state and the preference are set to true before
                                    // permissions are checked, so the switch shows as on even
                                    // while a dialog asks for a grant. Declining either permission
                                    // dialog turns both back to false.
                                    overlayTranslateEnabled.value = true
                                    OverlayTranslatePreference.setEnabled(context, true)
                                    // Uses the same order as the resume check: overlay first, then
                                    // accessibility, and only when both are granted does it call
                                    // touchRefresh and run the coroutine re-check.
                                    val hasOverlay = OverlayPermissionHelper.hasOverlayPermission(context)
                                    val hasAccessibility = OverlayPermissionHelper.isAccessibilityEnabled(context, FloatingTranslateAccessibilityService::class.java)
                                    if (!hasOverlay) {
                                        showOverlayPermissionDialog.value = true
                                    } else if (!hasAccessibility) {
                                        showAccessibilityDialog.value = true
                                    } else {
                                        // 两项权限都已授予
                                        OverlayTranslatePreference.touchRefresh(context)
                                        coroutineScope.launch {
                                            if (!OverlayPermissionHelper.isAccessibilityEnabled(context, FloatingTranslateAccessibilityService::class.java)) {
                                                showDebugDialog.value = true
                                            }
                                        }
                                    }
                                } else {
                                    // Turning the feature off only clears the flag in state and
                                    // preference; no permission is touched and no dialog opens.
                                    overlayTranslateEnabled.value = false
                                    OverlayTranslatePreference.setEnabled(context, false)
                                }
                            },
                            fontFamily = fontFamilies
                        )

                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = Color(0xFFF0F0F0)
                        )
                        // checked reflects the system state, not a stored preference. The switch
                        // callback never sets showNotificationSettings itself, so the switch
                        // changes only through onStatusChanged or the next ON_RESUME refresh.
                        SettingSwitchRow(
                            icon = Icons.Default.Notifications,
                            title = stringResource(R.string.keyboard_settings_notification_permission),
                            summary = if (showNotificationSettings.value) {
                                stringResource(R.string.keyboard_settings_notification_permission_summary_enabled)
                            } else {
                                stringResource(R.string.keyboard_settings_notification_permission_summary_disabled)
                            },
                            checked = showNotificationSettings.value,
                            onCheckedChange = { enabled ->
                                handleNotificationPermissionToggle(
                                    context = context,
                                    targetEnabled = enabled,
                                    onStatusChanged = { enabledNow ->
                                        showNotificationSettings.value = enabledNow
                                    }
                                )
                            },
                            fontFamily = fontFamilies
                        )

                        // The pinyin, key sound, key vibration, cloud word and Uyghur matching
                        // rows that follow share one pattern. Each sets its remembered state so
                        // the switch redraws, then assigns the same value to the matching
                        // settingsManager property.
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = Color(0xFFF0F0F0)
                        )
                        // 拼音读音设置
                        SettingSwitchRow(
                            icon = Icons.Default.TextFields,
                            title = stringResource(R.string.keyboard_settings_candidate_pinyin),
                            summary = stringResource(R.string.keyboard_settings_candidate_pinyin_summary),
                            checked = candidateShowPinyin.value,
                            onCheckedChange = { enabled ->
                                candidateShowPinyin.value = enabled
                                settingsManager.candidateShowPinyin = enabled
                            },
                            fontFamily = fontFamilies
                        )

                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = Color(0xFFF0F0F0)
                        )
                        // 按键音
                        SettingSwitchRow(
                            icon = Icons.Default.VolumeUp,
                            title = stringResource(R.string.keyboard_settings_key_sound),
                            summary = stringResource(R.string.keyboard_settings_key_sound_summary),
                            checked = keySoundEnabled.value,
                            onCheckedChange = { enabled ->
                                keySoundEnabled.value = enabled
                                settingsManager.keySoundEnabled = enabled
                            },
                            fontFamily = fontFamilies
                        )
                        
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = Color(0xFFF0F0F0)
                        )
                        // 按键震动
                        SettingSwitchRow(
                            icon = Icons.Default.Vibration,
                            title = stringResource(R.string.keyboard_settings_key_vibration),
                            summary = stringResource(R.string.keyboard_settings_key_vibration_summary),
                            checked = keyVibrationEnabled.value,
                            onCheckedChange = { enabled ->
                                keyVibrationEnabled.value = enabled
                                settingsManager.keyVibrationEnabled = enabled
                            },
                            fontFamily = fontFamilies
                        )
                        
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = Color(0xFFF0F0F0)
                        )
                        // 云端联想
                        SettingSwitchRow(
                            icon = Icons.Default.Cloud,
                            title = stringResource(R.string.keyboard_settings_cloud_user_word),
                            summary = stringResource(R.string.keyboard_settings_cloud_user_word_summary),
                            checked = cloudUserWordEnabled.value,
                            onCheckedChange = { enabled ->
                                cloudUserWordEnabled.value = enabled
                                settingsManager.cloudUserWordEnabled = enabled
                            },
                            fontFamily = fontFamilies
                        )
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = Color(0xFFF0F0F0)
                        )
                        // This row is shown in every interface language; isUyghur affects only the
                        // font and the layout direction.
                        SettingSwitchRow(
                            icon = Icons.Default.Language,
                            title = stringResource(R.string.keyboard_settings_uyghur_candidate_matching),
                            summary = stringResource(R.string.keyboard_settings_uyghur_candidate_matching_summary),
                            checked = uyghurCandidateMatchingEnabled.value,
                            onCheckedChange = { enabled ->
                                uyghurCandidateMatchingEnabled.value = enabled
                                settingsManager.uyghurCandidateMatchingEnabled = enabled
                            },
                            fontFamily = fontFamilies
                        )
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = Color(0xFFF0F0F0)
                        )
                        // 手写模型下载
                        SettingSwitchRow(
                            icon = Icons.Default.Draw,
                            title = stringResource(R.string.keyboard_settings_handwriting_model),
                            summary = when {
                                // A running download wins over any stored status, then any
                                // non-empty status applies, and only an empty status shows the
                                // default summary. For example, after a failed download
                                // isDownloading is false and status holds the failed text, so that
                                // text is shown.
                                isHandwritingDownloading.value -> stringResource(R.string.keyboard_settings_handwriting_model_downloading)
                                handwritingStatus.value.isNotEmpty() -> handwritingStatus.value
                                else -> stringResource(R.string.keyboard_settings_handwriting_model_summary)
                            },
                            checked = handwritingModelEnabled.value,
                            onCheckedChange = { enabled ->
                                handwritingModelEnabled.value = enabled
                                settingsManager.handwritingModelEnabled = enabled
                                if (enabled) {
                                    // The new Job replaces any earlier one in
                                    // handwritingDownloadJob. The preference is saved before the
                                    // download starts, so it stays on even if the download fails.
                                    handwritingDownloadJob.value = coroutineScope.launch {
                                        downloadHandwritingCoroutine(context, isHandwritingDownloading, handwritingStatus)
                                    }
                                } else {
                                    // Turning the switch off runs in a coroutine because
                                    // cancelAndJoin suspends. The running download is cancelled
                                    // and awaited before clearDownloadCoroutine deletes the model,
                                    // so deletion starts only after the download coroutine has
                                    // finished. A null job skips straight to cleanup.
                                    coroutineScope.launch {
                                        handwritingDownloadJob.value?.cancelAndJoin()
                                        handwritingDownloadJob.value = null
                                        // This is reset here because a cancelled download may
                                        // never reach the line in downloadHandwritingCoroutine
                                        // that sets it back to false.
                                        isHandwritingDownloading.value = false
                                        clearDownloadCoroutine(handwritingStatus)
                                    }
                                }
                            },
                            fontFamily = fontFamilies
                        )
                    }
                }

                // ===== Overlay permission / accessibility dialogs =====
                if (showOverlayPermissionDialog.value) {
                    // Confirm opens overlay settings and leaves the feature on, and the ON_RESUME
                    // check re-evaluates the grants when the user returns. Dismiss turns the
                    // feature off in both the preference and the state.
                    ConfirmDialog(
                        title = stringResource(R.string.overlay_permission_title),
                        message = stringResource(R.string.overlay_permission_message),
                        confirmText = stringResource(R.string.overlay_permission_action),
                        dismissText = stringResource(R.string.cancel_yak),
                        onConfirm = {
                            showOverlayPermissionDialog.value = false
                            OverlayPermissionHelper.openOverlaySettings(context)
                        },
                        onDismiss = {
                            showOverlayPermissionDialog.value = false
                            OverlayTranslatePreference.setEnabled(context, false)
                            overlayTranslateEnabled.value = false
                        },
                        showDismissButton = true
                    )
                }

                if (showAccessibilityDialog.value) {
                    // Works like the overlay dialog but for the accessibility service: confirm
                    // leads to accessibility settings, and dismiss disables the feature.
                    ConfirmDialog(
                        title = stringResource(R.string.accessibility_permission_title),
                        message = stringResource(R.string.accessibility_permission_message),
                        confirmText = stringResource(R.string.overlay_permission_action),
                        dismissText = stringResource(R.string.cancel_yak),
                        onConfirm = {
                            showAccessibilityDialog.value = false
                            OverlayPermissionHelper.openAccessibilitySettings(context)
                        },
                        onDismiss = {
                            showAccessibilityDialog.value = false
                            OverlayTranslatePreference.setEnabled(context, false)
                            overlayTranslateEnabled.value = false
                        },
                        showDismissButton = true
                    )
                }

                if (showDebugDialog.value) {
                    // This dialog appears only after both permission checks passed and the
                    // coroutine re-check then found accessibility disabled. Unlike the two
                    // permission dialogs, dismissing it leaves the feature enabled.
                    ConfirmDialog(
                        title = stringResource(R.string.overlay_debug_title),
                        message = stringResource(R.string.overlay_debug_message),
                        confirmText = stringResource(R.string.overlay_debug_action),
                        dismissText = stringResource(R.string.cancel_yak),
                        onConfirm = {
                            showDebugDialog.value = false
                            OverlayPermissionHelper.openAccessibilitySettings(context)
                        },
                        onDismiss = {
                            showDebugDialog.value = false
                        },
                        showDismissButton = true
                    )
                }
            }
        }
    }
}

/**
 * 设置开关行
 */
@Composable
private fun SettingSwitchRow(
    icon: ImageVector,
    title: String,
    summary: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    fontFamily: FontFamily
) {
    // The row holds no state of its own: checked comes from the caller, and the switch moves only
    // when the caller updates that value inside onCheckedChange.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color(0xFF6B7280)
        )

        Spacer(modifier = Modifier.width(12.dp))

        // weight(1f) gives the text column all the width left after the icon, spacer and switch,
        // so a long title wraps instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = Color(0xFF121212),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = fontFamily
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = summary,
                color = Color(0xFF6B7280),
                fontSize = 12.sp,
                fontFamily = fontFamily
            )
        }

        // Only the Switch reacts to taps; touching the icon or the text does nothing.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Blue40,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = Color(0xFFE5E7EB)
            )
        )
    }
}

private fun isNotificationPermissionEnabled(context: Context): Boolean {
    // Both conditions must hold. For example, on Android 13 with app notifications enabled but
    // POST_NOTIFICATIONS denied, the result is false. Below Android 13 the runtime grant counts as
    // given, so only areNotificationsEnabled decides.
    val notificationEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
    val runtimePermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }
    return notificationEnabled && runtimePermissionGranted
}

private fun openNotificationPermissionSettings(context: Context) {
    // EXTRA_APP_PACKAGE points the system page at this app's own notification settings.
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    }
    runCatching {
        // NEW_TASK lets startActivity work from a context that is not an Activity. Any failure,
        // such as no activity handling the action, shows a toast instead of throwing.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }.onFailure {
        KatipToast.showShort(context, R.string.toast_open_notification_settings_failed)
    }
}

private fun handleNotificationPermissionToggle(
    context: Context,
    targetEnabled: Boolean,
    onStatusChanged: (Boolean) -> Unit
) {
    // Turning on with Android 13 or later and no runtime grant shows the system prompt through
    // PermissionRequesterActivity; every other case opens system settings. Turning off shows a
    // hint toast, then opens settings.
    if (targetEnabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasRuntimePermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasRuntimePermission) {
                // The callback is stored on PermissionRequesterActivity before the activity is
                // launched, and it ignores results for any other permission. It reports the
                // combined system state rather than the grant alone, because notifications can
                // still be disabled at app level after POST_NOTIFICATIONS is granted.
                PermissionRequesterActivity.onPermissionResult = { permission, granted ->
                    if (permission == Manifest.permission.POST_NOTIFICATIONS) {
                        // 以系统真实状态回写 UI
                        onStatusChanged(isNotificationPermissionEnabled(context))
                        JPushInitializer.syncPushServiceState(context)
                    }
                }
                // If PermissionRequesterActivity cannot be started, the code falls back to the
                // notification settings page.
                runCatching {
                    val intent = Intent(context, PermissionRequesterActivity::class.java).apply {
                        putExtra(
                            "extra_permission",
                            Manifest.permission.POST_NOTIFICATIONS
                        )
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                }.onFailure {
                    openNotificationPermissionSettings(context)
                }
                // Returning here skips the settings page below while the permission prompt is
                // pending.
                return
            }
        }

        // Android 12 及以下版本以及已授权场景统一引导到设置页
        openNotificationPermissionSettings(context)
        // This point is reached below Android 13 or when the runtime grant already exists.
        // onStatusChanged is not called on this path, so the switch updates on the next ON_RESUME.
        return
    }

    // 引导到系统设置页手动关闭
    KatipToast.showShort(context, R.string.toast_revoke_notification_permission_hint)
    // The hint toast comes first, so the user sees what to do before the settings page opens; the
    // switch state itself is left to the resume refresh.
    openNotificationPermissionSettings(context)
}

// ── Suspend helpers for the handwriting model switch ────

private suspend fun downloadHandwritingCoroutine(
    context: Context,
    isDownloading: MutableState<Boolean>,
    status: MutableState<String>
) {
    // isDownloading is set before the suspending download so the summary shows progress at once.
    // On cancellation, the off branch of the switch resets it.
    isDownloading.value = true
    status.value = context.getString(R.string.keyboard_settings_handwriting_model_downloading)
    // downloadModel reports its result as a Boolean. The success or failure text then stays in
    // status until the switch is turned off or the screen is composed again.
    val success = ServiceLocator.getHandwritingRecognizer().downloadModel()
    isDownloading.value = false
    status.value = if (success) {
        context.getString(R.string.keyboard_settings_handwriting_model_downloaded)
    } else {
        context.getString(R.string.keyboard_settings_handwriting_model_download_failed)
    }
}

private suspend fun clearDownloadCoroutine(status: MutableState<String>) {
    // This is called only after any download job has been cancelled and awaited. Clearing status
    // to an empty string makes the row summary fall back to the default description.
    ServiceLocator.getHandwritingRecognizer().deleteModel()
    status.value = ""
}
