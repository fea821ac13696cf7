/*
 * Builds the main translate screen: a text field whose search key sends the input for translation,
 * a lazy list of translation history, and a bottom bar with two hold-to-talk controls and a camera
 * button. TranslateScreen owns the UI state as remembered holders and passes the holders
 * themselves, not their values, to top-level handler functions, so each handler reads and writes
 * the current state when an event fires. A press on a speech control runs a start handler that
 * checks login and microphone permission and starts the recorder service. Drags update a shared
 * cancel hint. Release stops the recorder and, unless the drag crossed the cancel threshold or the
 * clip was too short, sends the audio file to the view model for speech translation. The recording
 * popup, the delete confirmation and the auth overlay are drawn over the screen while their flags
 * are set.
 */
package com.talvirix.keyboard.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Environment
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.auth.LoginLauncherState
import com.talvirix.keyboard.auth.rememberLoginLauncher
import com.talvirix.keyboard.extensions.isChineseText
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.network.model.TranslationRecord
import com.talvirix.keyboard.network.model.User
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.ui.components.AppTextField
import com.talvirix.keyboard.ui.components.AuthLoadingOverlay
import com.talvirix.keyboard.ui.components.ConfirmDialog
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.ui.theme.KatipTheme
import com.talvirix.keyboard.viewmodel.MainViewModel
import com.talvirix.keyboard.viewmodel.TranslateViewModel
import com.talvirix.keyboard.viewmodel.UserViewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import kotlinx.coroutines.CoroutineScope
import java.io.File

// Dragging up from the record button by more than this distance cancels the recording.
private const val RECORD_CANCEL_THRESHOLD_PX = 200f

/**
 * Minimum length of a recording from the Chinese control, compared with the duration that
 * stopRecording reports: 999 is rejected with the too-short toast, 1000 is sent for translation.
 */
private const val MIN_WORD_RECORDING_MS = 1000L

/**
 * Minimum for the Uyghur control, twice the Chinese one: a 1500 duration passes the word check but
 * is rejected here.
 */
private const val MIN_SENTENCE_RECORDING_MS = 2000L

/**
 * These one-line readers and writers let the handlers below take the state holder itself. A
 * handler given a plain Boolean or Float would see the value captured when its lambda was built. A
 * holder gives the value at the moment of the event, and writes reach the same state that the
 * composables observe.
 */
private fun readDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingIndex(state: MutableState<Int?>): Int? = state.value

private fun writePendingIndex(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun readWordRecording(state: MutableState<Boolean>): Boolean = state.value

private fun writeWordRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInputText(state: State<String>): String = state.value

private fun readSentenceRecording(state: MutableState<Boolean>): Boolean = state.value

private fun writeSentenceRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAmplitude(state: MutableIntState): Int = state.intValue

private fun readPopupVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writePopupVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDragOrigin(state: MutableFloatState): Float = state.floatValue

private fun readDragCurrent(state: MutableFloatState): Float = state.floatValue

private fun writeDragOriginX(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun writeDragCurrentX(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun writeRecordingTargetLang(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Sends the typed text for translation, or opens login when no user is signed in. The direction is
 * chosen from the text: text that isChineseText accepts goes zh to uy, anything else goes uy to
 * zh, so the two codes differ. An empty string shows a toast and sends nothing. A string of spaces
 * is not empty, so it is sent.
 */
private fun onTranslateClick(
    loginLauncherState: LoginLauncherState,
    context: Context,
    viewModel: TranslateViewModel,
    currentUser: User?,
    inputText: String
) {
    if (currentUser == null) {
        loginLauncherState.launch()
    } else {
        if (inputText.isEmpty()) {
            KatipToast.showShort(context, R.string.toast_please_input_text)
        } else {
            val fromLang = if (inputText.isChineseText()) "zh" else "uy"
            val toLang = if (fromLang == "zh") "uy" else "zh"
            viewModel.translate(fromLang, toLang, inputText)
        }
    }
}

private fun openTranslateHistory(navController: NavController) {
    navController.navigate(Screen.TranslateHistory.route)
}

private fun onInputChanged(viewModel: TranslateViewModel, value: String) {
    viewModel.updateTranslateWord(value)
}

/**
 * Runs the translate action while the field still holds its text, and only then clears focus. The
 * keyboard action scope is passed in but the action is taken from onTranslate.
 */
private fun onInputDone(
    onTranslate: () -> Unit,
    focusManager: FocusManager,
    keyboardActionScope: KeyboardActionScope
) {
    onTranslate()
    focusManager.clearFocus()
}

/**
 * Adds history rows and an optional progress row to the LazyColumn receiver passed as scope.
 * items.value is read once, and that one list is both the item source and the argument handed to
 * each row, so every row's index refers to the list being laid out. Because these state reads
 * happen inside the LazyColumn content lambda, a new history list or a change of isTranslating
 * rebuilds the item set.
 */
private fun buildHistoryList(
    items: State<List<TranslationRecord>>,
    loadingStates: SnapshotStateMap<Int, Boolean>,
    coroutineScope: CoroutineScope,
    mediaPlayer: MediaPlayer,
    context: Context,
    viewModel: TranslateViewModel,
    layoutSpec: TranslateLayoutSpec,
    showDeleteHistoryDialog: MutableState<Boolean>,
    pendingDeleteIndex: MutableState<Int?>,
    currentUser: State<User?>,
    isTranslating: State<Boolean>,
    hasMoreItems: State<Boolean>,
    isLoading: State<Boolean>,
    scope: LazyListScope
) {
    val itemsSnapshot = items.value

    // TranslationItemContent is called with the shared arguments, and its result is invoked with
    // the item scope and the row index. The record passed by itemsIndexed is ignored in favour of
    // the index.
    scope.itemsIndexed(
        items = itemsSnapshot
    ) { index, _ ->
        TranslationItemContent(
            itemsSnapshot, loadingStates, coroutineScope, mediaPlayer, context, viewModel, layoutSpec,
            pendingDeleteIndex, showDeleteHistoryDialog, items, hasMoreItems, isLoading
        )(this, index)
    }

    // The spinner row is added after every history row, so it sits at the end of the list while a
    // translation runs and drops out when isTranslating turns false.
    if (isTranslating.value) {
        scope.item {
            TranslateLoadingCard()
        }
    }
}

/**
 * Handler for the camera button. A signed-out user gets the login flow; a signed-in one is taken
 * to the OCR camera route built with zh.
 */
private fun onDeleteRequestNoLogin(
    loginLauncherState: LoginLauncherState,
    navController: NavController,
    currentUser: User?
) {
    if (currentUser == null) {
        loginLauncherState.launch()
    } else {
        navController.navigate(Screen.OCRCamera.createRoute("zh"))
    }
}

/**
 * Starts a recording from the Chinese control. Login is checked first and returns early. Then
 * comes the permission state held by the accompanist helper, and then a direct platform check
 * right before startRecording. Drag origin and current position are both set to the press
 * position, so the drag distance starts at 0 and the hint starts hidden. The amplitude callback
 * receives recordingAmplitude, the value the popup's bars are drawn from.
 */
private fun onWordRecordStart(
    loginLauncherState: LoginLauncherState,
    recordPermissionState: PermissionState,
    context: Context,
    currentUser: User?,
    dragStartX: MutableFloatState,
    dragCurrentX: MutableFloatState,
    showCancelHint: MutableState<Boolean>,
    recordingAmplitude: MutableIntState,
    isWordRecording: MutableState<Boolean>,
    recordingTargetLang: MutableState<String?>,
    isSentenceRecording: MutableState<Boolean>,
    offsetX: Float
) {
    if (currentUser == null) {
        loginLauncherState.launch()
        return
    }

    if (recordPermissionState.status.isGranted) {
        writeDragOriginX(dragStartX, offsetX)
        writeDragCurrentX(dragCurrentX, offsetX)
        writePopupVisible(showCancelHint, false)
        // started is false on every failure path. A failed platform check asks for permission. A
        // SecurityException shows the permission toast. Any other exception shows the start-failed
        // toast with its message appended. The exception paths then also reach the generic failure
        // toast below.
        val started = try {
            if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                ServiceLocator.audioRecordService.startRecording(WordRecordingAmplitudeCallback(recordingAmplitude))
            } else {
                recordPermissionState.launchPermissionRequest()
                false
            }
        } catch (e: SecurityException) {
            KatipToast.showShort(context, R.string.toast_record_permission_denied)
            false
        } catch (e: Exception) {
            KatipToast.showShort(context, "${context.getString(R.string.toast_record_start_failed)}: ${e.message}")
            false
        }
        // isWordRecording is what the release handlers test, isSentenceRecording drives the popup
        // and the bar, and recordingTargetLang records which control started the recording. All
        // three change together here and are cleared together on release.
        if (started) {
            writeWordRecording(isWordRecording, true)
            writeRecordingTargetLang(recordingTargetLang, "zh")
            writeSentenceRecording(isSentenceRecording, true)
        } else {
            KatipToast.showShort(context, R.string.toast_record_failed)
        }
    } else {
        // Without the permission nothing is recorded. A later press after the grant starts the
        // recording, and this release finds isWordRecording false and does nothing.
        recordPermissionState.launchPermissionRequest()
    }
}

/**
 * The positions stored here are the y values that speechGestures reports, despite the holder
 * names.
 */
private fun onWordRecordDrag(
    dragStartX: MutableFloatState,
    dragCurrentX: MutableFloatState,
    showCancelHint: MutableState<Boolean>,
    offsetX: Float
) {
    writeDragCurrentX(dragCurrentX, offsetX)
    // The hint shows only for upward drags. Origin 500 and current 280 give 220, which is above
    // 200. Dragging down gives a negative distance and never cancels.
    writePopupVisible(showCancelHint, (readDragOrigin(dragStartX) - readDragCurrent(dragCurrentX)) > RECORD_CANCEL_THRESHOLD_PX)
}

/**
 * Stops the recorder only if a recording was started. A release after a failed or refused start
 * finds isWordRecording false and returns. stopRecording yields the file path and the duration.
 * Cancellation is decided from the stored drag distance with the same test the hint uses, so the
 * outcome matches what the popup showed at release. The flags are cleared before any toast or
 * request, so the popup closes whatever the outcome.
 */
private fun onWordRecordEnd(
    context: Context,
    isWordRecording: MutableState<Boolean>,
    dragStartX: MutableFloatState,
    dragCurrentX: MutableFloatState,
    recordingTargetLang: MutableState<String?>,
    isSentenceRecording: MutableState<Boolean>,
    viewModel: TranslateViewModel,
    isCanceled: Boolean
) {
    if (readWordRecording(isWordRecording)) {
        val result = ServiceLocator.audioRecordService.stopRecording()
        val filePath = result.first
        val duration = result.second
        val canceled = (dragStartX.floatValue - dragCurrentX.floatValue) > RECORD_CANCEL_THRESHOLD_PX

        writeWordRecording(isWordRecording, false)
        writeRecordingTargetLang(recordingTargetLang, null)
        writeSentenceRecording(isSentenceRecording, false)

        if (!canceled) {
            // Example: a release without dragging and a duration of 1200 shows the finished toast
            // and sends the file for zh to uy recognition; 600 shows the too-short toast and sends
            // nothing. A null path shows the finished toast but sends no request.
            if (duration >= MIN_WORD_RECORDING_MS) {
                KatipToast.showShort(context, R.string.toast_record_finished)
                filePath?.let { viewModel.translateAsr("zh", "uy", it) }
            } else {
                KatipToast.showShort(context, R.string.toast_speech_too_short)
            }
        } else {
            KatipToast.showShort(context, R.string.toast_record_canceled)
        }
    }
}

/**
 * Same sequence as the Chinese start, but the amplitude goes through
 * SentenceRecordingAmplitudeCallback and the recorded target is uy. It sets the same three flags,
 * so the popup and the release guard behave the same for both controls.
 */
private fun onSentenceRecordStart(
    loginLauncherState: LoginLauncherState,
    recordPermissionState: PermissionState,
    context: Context,
    currentUser: User?,
    dragStartX: MutableFloatState,
    dragCurrentX: MutableFloatState,
    showCancelHint: MutableState<Boolean>,
    recordingAmplitude: MutableIntState,
    isWordRecording: MutableState<Boolean>,
    recordingTargetLang: MutableState<String?>,
    isSentenceRecording: MutableState<Boolean>,
    offsetX: Float
) {
    if (currentUser == null) {
        loginLauncherState.launch()
        return
    }

    if (recordPermissionState.status.isGranted) {
        writeDragOriginX(dragStartX, offsetX)
        writeDragCurrentX(dragCurrentX, offsetX)
        writePopupVisible(showCancelHint, false)
        val started = try {
            if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                ServiceLocator.audioRecordService.startRecording(SentenceRecordingAmplitudeCallback(recordingAmplitude))
            } else {
                recordPermissionState.launchPermissionRequest()
                false
            }
        } catch (e: SecurityException) {
            KatipToast.showShort(context, R.string.toast_record_permission_denied)
            false
        } catch (e: Exception) {
            KatipToast.showShort(context, "${context.getString(R.string.toast_record_start_failed)}: ${e.message}")
            false
        }
        if (started) {
            writeWordRecording(isWordRecording, true)
            writeRecordingTargetLang(recordingTargetLang, "uy")
            writeSentenceRecording(isSentenceRecording, true)
        } else {
            KatipToast.showShort(context, R.string.toast_record_failed)
        }
    } else {
        recordPermissionState.launchPermissionRequest()
    }
}

/**
 * Same rule as the word drag: the hint shows once the finger is more than 200 above the press
 * point, and dragging back below that line hides it again.
 */
private fun onSentenceRecordDrag(
    dragStartX: MutableFloatState,
    dragCurrentX: MutableFloatState,
    showCancelHint: MutableState<Boolean>,
    offsetX: Float
) {
    writeDragCurrentX(dragCurrentX, offsetX)
    writePopupVisible(showCancelHint, (readDragOrigin(dragStartX) - readDragCurrent(dragCurrentX)) > RECORD_CANCEL_THRESHOLD_PX)
}

/**
 * Mirror of the word release, with the 2000 minimum and the uy to zh direction. It tests
 * isWordRecording, which the sentence start sets as well.
 */
private fun onSentenceRecordEnd(
    context: Context,
    isWordRecording: MutableState<Boolean>,
    dragStartX: MutableFloatState,
    dragCurrentX: MutableFloatState,
    recordingTargetLang: MutableState<String?>,
    isSentenceRecording: MutableState<Boolean>,
    viewModel: TranslateViewModel,
    isCanceled: Boolean
) {
    if (readWordRecording(isWordRecording)) {
        val result = ServiceLocator.audioRecordService.stopRecording()
        val filePath = result.first
        val duration = result.second
        val canceled = (dragStartX.floatValue - dragCurrentX.floatValue) > RECORD_CANCEL_THRESHOLD_PX

        writeWordRecording(isWordRecording, false)
        writeRecordingTargetLang(recordingTargetLang, null)
        writeSentenceRecording(isSentenceRecording, false)

        if (!canceled) {
            // Example: a 1500 clip is too short here, while the same clip from the Chinese control
            // would be sent.
            if (duration >= MIN_SENTENCE_RECORDING_MS) {
                KatipToast.showShort(context, R.string.toast_record_finished)
                filePath?.let { viewModel.translateAsr("uy", "zh", it) }
            } else {
                KatipToast.showShort(context, R.string.toast_speech_too_short)
            }
        } else {
            KatipToast.showShort(context, R.string.toast_record_canceled)
        }
    }
}

/**
 * Closes the dialog first, then deletes the record at the pending index and clears that index.
 * With no index pending, the dialog just closes. Clearing the index keeps a later confirm from
 * deleting the same position again.
 */
private fun onDeleteConfirm(
    showDeleteHistoryDialog: MutableState<Boolean>,
    pendingDeleteIndex: MutableState<Int?>,
    viewModel: TranslateViewModel
) {
    writeDialogOpen(showDeleteHistoryDialog, false)
    readPendingIndex(pendingDeleteIndex)?.let { idx ->
        viewModel.deleteTranslation(idx)
        writePendingIndex(pendingDeleteIndex, null)
    }
}

/**
 * Cancel path: closes the dialog and forgets the pending index without deleting anything.
 */
private fun onDeleteDismiss(
    showDeleteHistoryDialog: MutableState<Boolean>,
    pendingDeleteIndex: MutableState<Int?>
) {
    writeDialogOpen(showDeleteHistoryDialog, false)
    writePendingIndex(pendingDeleteIndex, null)
}

/**
 * Hosts the recording popup at 88% of the parent width, centred. The cancel-hint flag doubles as
 * the popup's canceled state, so crossing the drag threshold switches the popup to its cancel
 * colour.
 */
@Composable
private fun ColumnScope.TranslateColumn(
    recordingAmplitude: MutableIntState,
    showCancelHint: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth(0.88f).align(Alignment.CenterHorizontally)
    ) {
        RecordingPopup(
            amplitude = readAmplitude(recordingAmplitude),
            isCanceled = readPopupVisible(showCancelHint),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

private fun onStopTranslating(viewModel: TranslateViewModel) {
    viewModel.updateTranslating(false)
}

private fun emptyAction() {}

/**
 * Screen entry point. State that must survive recomposition is remembered here and passed down.
 * View model flows are collected with the lifecycle, so collection pauses while the screen is
 * stopped.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun TranslateScreen(
    navController: NavController,
    mainViewModel: MainViewModel = viewModel(),
    userViewModel: UserViewModel = viewModel()
) {
    val user = userViewModel.user.collectAsStateWithLifecycle()

    // 获取屏幕尺寸并设置响应式尺寸
    val configuration = LocalConfiguration.current
    // The spec is derived from the current configuration in dp, so a rotation or window resize
    // recomputes every size on the next composition.
    val spec = TranslateLayoutSpec.forScreen(
        configuration.screenHeightDp,
        configuration.screenWidthDp
    )

    // viewModel() scopes the TranslateViewModel to the current ViewModelStoreOwner, so history and
    // input survive recomposition.
    val translateViewModel = viewModel<TranslateViewModel>()

    // 收集状态（保留 State，交给按 State 读取的辅助函数）
    val translationHistory = translateViewModel.translationHistory.collectAsStateWithLifecycle()
    val isLoading = translateViewModel.isLoading.collectAsStateWithLifecycle()
    val hasMoreItems = translateViewModel.hasMoreItems.collectAsStateWithLifecycle()
    val isTranslating = translateViewModel.isTranslating.collectAsStateWithLifecycle()
    val translateWord = translateViewModel.translateWord.collectAsStateWithLifecycle()

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val permissionState = rememberPermissionState(Manifest.permission.RECORD_AUDIO)
    val loginLauncher = rememberLoginLauncher(navController, userViewModel)
    val focusManager = LocalFocusManager.current

    // 删除确认对话框，以及待删除记录的 id
    val showDeleteHistoryDialog = remember { mutableStateOf(false) }
    val pendingDeleteIndex = remember { mutableStateOf<Int?>(null) }

    // A single MediaPlayer is shared by every audio button on this screen. Each playback resets
    // it, so starting one clip stops any other; it is released when the screen leaves.
    val player = remember { MediaPlayer() }
    DisposableEffect(Unit) { MediaPlayerDisposer(player) }
    // 每条记录的语音加载状态，按记录 id
    val loadingStates = remember { mutableStateMapOf<Int, Boolean>() }

    // 按住说话的状态
    val dragStartX = remember { mutableFloatStateOf(0f) }
    // Drag origin and current position of the active press. The start and drag handlers write
    // them, and the release handlers compare them.
    val dragCurrentX = remember { mutableFloatStateOf(0f) }
    val showCancelHint = remember { mutableStateOf(false) }
    // Latest level pushed through the recorder's amplitude callback. The popup clamps it to 0..100
    // before mapping it onto bar heights.
    val recordingAmplitude = remember { mutableIntStateOf(0) }
    val isWordRecording = remember { mutableStateOf(false) }
    val isSentenceRecording = remember { mutableStateOf(false) }
    // Which control started the current recording, zh or uy, or null when idle. It is passed to
    // the bar as currentLanguage.
    val recordingTargetLang = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once when the screen enters composition. The recorder service is
    // initialised, and history loads only if a user is signed in at that moment; a later sign-in
    // does not rerun this effect.
    LaunchedEffect(Unit) {
        // 初始化录音Service
        ServiceLocator.initAudioRecordService(context)
        if (user.value != null) {
            translateViewModel.loadTranslationHistory()
        }
    }

    // The lambda reads the input state when called, so the search key sends the text in the field
    // at the time of the press.
    val onTranslate: () -> Unit = {
        onTranslateClick(loginLauncher, context, translateViewModel, user.value, readInputText(translateWord))
    }

    // The outer Box layers, in order, the background image, the main column, the recording popup,
    // the delete dialog and the auth overlay; later children are drawn over earlier ones.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Transparent), contentAlignment = Alignment.TopStart) {

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Image(
                painter = painterResource(id = R.drawable.t_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        }
        // The column stacks the input area, the history list and the bottom bar, with SpaceBetween
        // pushing the bar to the bottom. The camera button reuses onDeleteRequestNoLogin, and the
        // bar's isRecording comes from isSentenceRecording.
        Column(modifier = Modifier
            .fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween) {
            Column(modifier = Modifier
                .fillMaxWidth()
                .displayCutoutPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

                Row(modifier = Modifier
                    .fillMaxWidth()
                    .padding(spec.topBarPaddingDp.dp)
                    .height(spec.topBarHeightDp.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top) {
                    Box(modifier = Modifier
                        .width(spec.historySlotWidthDp.dp)
                        .height(spec.topBarHeightDp.dp), contentAlignment = Alignment.TopStart) {
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The history icon is shown only to a signed-in user. The slot keeps
                            // its width either way, so the language image on the right does not
                            // move.
                            if (user.value != null) {
                                Image(
                                    painter = painterResource(id = R.drawable.history),
                                    contentDescription = "历史记录",
                                    modifier = Modifier
                                        .size(spec.historyIconSizeDp.dp)
                                        .clickable {
                                            openTranslateHistory(navController)
                                        },
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                    }

                    // Language pair image with no click handler, clipped to rounded corners.
                    Box(modifier = Modifier
                        .width(spec.languageSwitchWidthDp.dp)
                        .height(spec.languageSwitchHeightDp.dp)
                        .clip(RoundedCornerShape(20.dp))) {
                        Image(
                            painter = painterResource(id = R.drawable.translate_btn),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    }
                }

                // The Search key translates the input. Container color 0xB3FFFFFF is white at
                // alpha 0xB3 = 179/255, about 70% opacity.
                AppTextField(
                    value = readInputText(translateWord),
                    onValueChange = { text -> onInputChanged(translateViewModel, text) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(spec.inputHeightDp.dp)
                        .padding(spec.inputPaddingDp.dp)
                        .clip(RoundedCornerShape(12.dp)),
                    placeholder = {
                        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // The Chinese prompt comes first at 16sp and the Uyghur line below
                            // repeats it at 12sp, in one grey, so they read as a single hint.
                            Text(text = "请输入翻译内容", fontSize = 16.sp, color = Color(0xFFB2BAC7))
                            Spacer(modifier = Modifier.height(3.dp))
                            Text(text = "تەرجىمە قىلىدىغان مەزمۇننى كىرگۈزۈڭ", fontSize = 12.sp, color = Color(0xFFB2BAC7))
                        }
                    },
                    textStyle = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = 12.sp
                    ),
                    maxLines = 4,
                    shape = RoundedCornerShape(12.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        onInputDone(onTranslate, focusManager, this)
                    }),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color(0xB3FFFFFF),
                        unfocusedContainerColor = Color(0xB3FFFFFF),
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
            }

            // weight(1f) gives the history list all height left between the top column and the
            // speech/camera bar.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    contentPadding = PaddingValues(bottom = 16.dp)
                ) {
                    // The list is built inside the LazyColumn receiver, so buildHistoryList's
                    // state reads are tracked by the list content.
                    buildHistoryList(
                        translationHistory, loadingStates, coroutineScope, player, context,
                        translateViewModel, spec, showDeleteHistoryDialog, pendingDeleteIndex, user,
                        isTranslating, hasMoreItems, isLoading, this
                    )
                }
            }

            // 中文按钮录中文（zh→uy），维语按钮录维语（uy→zh）
            SpeechAndCameraBar(
                onCameraClick = { onDeleteRequestNoLogin(loginLauncher, navController, user.value) },
                onZhSpeechDown = { y ->
                    onWordRecordStart(
                        loginLauncher, permissionState, context, user.value, dragStartX, dragCurrentX,
                        showCancelHint, recordingAmplitude, isWordRecording, recordingTargetLang,
                        isSentenceRecording, y
                    )
                },
                onZhSpeechMove = { y -> onWordRecordDrag(dragStartX, dragCurrentX, showCancelHint, y) },
                onZhSpeechUp = { canceled ->
                    onWordRecordEnd(
                        context, isWordRecording, dragStartX, dragCurrentX, recordingTargetLang,
                        isSentenceRecording, translateViewModel, canceled
                    )
                },
                onUgSpeechDown = { y ->
                    onSentenceRecordStart(
                        loginLauncher, permissionState, context, user.value, dragStartX, dragCurrentX,
                        showCancelHint, recordingAmplitude, isWordRecording, recordingTargetLang,
                        isSentenceRecording, y
                    )
                },
                onUgSpeechMove = { y -> onSentenceRecordDrag(dragStartX, dragCurrentX, showCancelHint, y) },
                onUgSpeechUp = { canceled ->
                    onSentenceRecordEnd(
                        context, isWordRecording, dragStartX, dragCurrentX, recordingTargetLang,
                        isSentenceRecording, translateViewModel, canceled
                    )
                },
                isRecording = readSentenceRecording(isSentenceRecording),
                currentLanguage = recordingTargetLang.value,
                layoutSpec = spec
            )
        }

        // 录音中显示音量弹窗
        if (readSentenceRecording(isSentenceRecording)) {
            // Centres the popup over the whole screen while recording. It goes away on release
            // because both release handlers clear isSentenceRecording.
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                TranslateColumn(recordingAmplitude, showCancelHint)
            }
        }

        // Shown while showDeleteHistoryDialog is true. Both buttons route through the handlers
        // above, which close it and clear the pending index.
        if (readDialogOpen(showDeleteHistoryDialog)) {
            ConfirmDialog(
                title = stringResource(R.string.warning),
                message = stringResource(R.string.delete_text),
                confirmText = stringResource(R.string.confrim_ha),
                cancelText = stringResource(R.string.cancel_yak),
                onConfirm = { onDeleteConfirm(showDeleteHistoryDialog, pendingDeleteIndex, translateViewModel) },
                onDismiss = { onDeleteDismiss(showDeleteHistoryDialog, pendingDeleteIndex) }
            )
        }

        // Added last so it covers everything else while the login launcher reports work in
        // progress.
        AuthLoadingOverlay(isLoading = loginLauncher.showAuthLoading)
    }
}

// Reports press, drag and release positions of a hold-to-talk button
private fun Modifier.speechGestures(
    onDown: (Float) -> Unit,
    onMove: (Float) -> Unit,
    onUp: (Boolean) -> Unit
): Modifier = pointerInput(onDown, onMove, onUp) {
    // awaitEachGesture restarts this block for every new press. The pointerInput keys are the
    // three callbacks, so passing new lambdas cancels the running detector and starts one with
    // them. A detector cancelled mid-press never reaches onUp.
    awaitEachGesture {
        val down = awaitFirstDown()
        onDown(down.position.y)
        var lastY = down.position.y
        while (true) {
            // Only the pointer that went down is followed. The loop ends when that pointer lifts
            // or no longer appears in an event. Positions are local to the modified Row, so a
            // negative y means the finger is above the control's top edge. Example: a press at y
            // 40 dragged to -30 and released reports true; released at 10 it reports false.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            lastY = change.position.y
            onMove(lastY)
        }
        // Releasing above the button cancels the recording
        onUp(lastY < 0f)
    }
}

// Content of the speech and camera bar at the bottom of the translate screen:
// a press-to-talk control on each side and a camera button in the middle.
@Composable
fun SpeechAndCameraBar(
    onCameraClick: () -> Unit,
    onZhSpeechDown: (Float) -> Unit,
    onZhSpeechMove: (Float) -> Unit,
    onZhSpeechUp: (Boolean) -> Unit,
    onUgSpeechDown: (Float) -> Unit,
    onUgSpeechMove: (Float) -> Unit,
    onUgSpeechUp: (Boolean) -> Unit,
    isRecording: Boolean = false,
    currentLanguage: String? = null,
    modifier: Modifier = Modifier,
    layoutSpec: TranslateLayoutSpec = TranslateLayoutSpec.forScreen(Int.MAX_VALUE)
) {
    val spec = layoutSpec
    // A fixed-height Box overlays the stretched background image with three controls aligned
    // start, centre and end. Start and End follow the layout direction, so in a right-to-left
    // layout the Uyghur control moves to the right and the Chinese one to the left.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(spec.bottomBarHeightDp.dp)
            .background(Color.Transparent)
    ) {
        Image(
            painter = painterResource(id = R.drawable.botoom_o_navbar_bg),
            contentDescription = " Background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )

        // --- Uyghur Speech Control (Start) ---
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .widthIn(max = spec.speechSideMaxWidthDp.dp)
                .padding(spec.bottomBarPaddingDp.dp)
                .background(Color.Transparent, shape = RoundedCornerShape(8.dp))
                .speechGestures(onUgSpeechDown, onUgSpeechMove, onUgSpeechUp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The gesture modifier sits on the whole Row, so the label is pressable too, not only
            // this enlarged icon box.
            Box(modifier = Modifier.size(spec.speechTouchSizeDp.dp)) { // Increase clickable area
                Image(
                    painter = painterResource(id = R.drawable.microphone),
                    contentDescription = null,
                    modifier = Modifier
                        .size(spec.speechIconSizeDp.dp)
                        .align(Alignment.Center)
                )
            }
            Spacer(modifier = Modifier.width(spec.speechTextGapDp.dp))
            // One line with an ellipsis keeps a long label from wrapping inside the capped side
            // width.
            Text(
                text = "بېسىپ سۆزلەڭ",
                color = Color(0xFF121212),
                fontSize = spec.speechTextFontSizeSp.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // --- Camera Control (Center) ---
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = spec.cameraOffsetYDp.dp)
                .clickable(enabled = true, onClick = onCameraClick)
        ) {
            // The camera sits in the centre, shifted vertically by the spec, and handles plain
            // clicks only, not the hold gestures.
            Image(
                painter = painterResource(id = R.drawable.camera),
                contentDescription = null,
                modifier = Modifier.size(spec.cameraSizeDp.dp)
            )
        }

        // --- Chinese Speech Control (End) ---
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .widthIn(max = spec.speechSideMaxWidthDp.dp)
                .padding(spec.bottomBarPaddingDp.dp)
                .background(Color.Transparent, shape = RoundedCornerShape(8.dp))
                .speechGestures(onZhSpeechDown, onZhSpeechMove, onZhSpeechUp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // On this side the label comes first, and the gap is end padding on the text. This
            // mirrors the start control, where a Spacer follows the icon.
            Text(
                text = "按住说中文",
                color = Color(0xFF121212),
                fontSize = spec.speechTextFontSizeSp.sp,
                modifier = Modifier.padding(start = 0.dp, end = spec.speechTextGapDp.dp, top = 0.dp, bottom = 0.dp),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Box(modifier = Modifier.size(spec.speechTouchSizeDp.dp)) { // Increase clickable area
                Image(
                    painter = painterResource(id = R.drawable.microphone),
                    contentDescription = null,
                    modifier = Modifier
                        .size(spec.speechIconSizeDp.dp)
                        .align(Alignment.Center)
                )
            }
        }
    }
}

/** Centered progress indicator list item, shown while a translation is in flight */
@Composable
private fun TranslateLoadingCard() {
    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

private fun createImageFile(context: Context): File {
    val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    return File.createTempFile("JPEG_${System.currentTimeMillis()}_", ".jpg", storageDir)
}

/**
 * Preview with a fresh NavController. The view models come from the default viewModel() arguments.
 */
@Preview
@Composable
fun TranslateScreenPreview() {
    KatipTheme {
        TranslateScreen(rememberNavController())
    }
}

/**
 * Idle preview; all seven callbacks are no-ops.
 */
@Preview
@Composable
fun SpeechAndCameraBarPreview() {
    KatipTheme {
        SpeechAndCameraBar({}, {}, {}, {}, {}, {}, {}, false, null)
    }
}

/**
 * Recording-state preview with zh passed as the current language.
 */
@Preview
@Composable
fun SpeechAndCameraBarRecordingPreview() {
    KatipTheme {
        SpeechAndCameraBar({}, {}, {}, {}, {}, {}, {}, true, "zh")
    }
}

/**
 * Draws a white card with a title, twenty level bars and a cancel hint. isCanceled switches the
 * bar colour from the theme primary to the cancel colour and the hint text from grey to the cancel
 * colour.
 */
@Composable
fun RecordingPopup(
    amplitude: Int,
    isCanceled: Boolean,
    modifier: Modifier = Modifier
) {
    val primaryColor = MaterialTheme.colorScheme.primary
    val cancelColor = Color(0xFFFF6B6B)
    val ringColor = if (isCanceled) cancelColor else primaryColor
    
    Column(
        modifier = modifier.wrapContentWidth().wrapContentHeight()
    ) {
        Column(
            modifier = Modifier
                .background(Color.White, RoundedCornerShape(16.dp))
                .padding(24.dp)
                .widthIn(max = 400.dp)
        ) {
            Text(
                text = stringResource(R.string.recoder),
                color = Color.Black,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            
            Spacer(modifier = Modifier.height(8.dp))

            
            Spacer(modifier = Modifier.height(24.dp))
            
            Row(
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().height(60.dp)
            ) {
                // Wave bars follow the amplitude; when canceled they stay small and flat
                repeat(20) { index ->
                    val waveHeight = if (isCanceled) {
                        // Canceled bars cycle through 8, 10 and 12 dp by index modulo 3 and ignore
                        // the amplitude.
                        8.dp + (index % 3 * 2).toFloat().dp
                    } else {
                        val base = 10f
                        // The amplitude is clamped to 0..100 and scaled to at most 40. Example:
                        // amplitude 50 at index 0 gives 10 + 20 × 1.2 = 34 dp. Amplitude 100 at
                        // index 0 gives 58, clamped to 50. Amplitude 0 gives 10 for every bar.
                        val dynamic = 40f * (amplitude.coerceIn(0, 100) / 100f)
                        // The index modulo 4 picks a fixed multiplier, so neighbouring bars differ
                        // in height even at a steady level.
                        val variation = when (index % 4) { 0 -> 1.2f; 1 -> 0.9f; 2 -> 1.1f; else -> 0.8f }
                        val finalHeight = (base + dynamic * variation).coerceIn(8f, 50f)
                        finalHeight.dp
                    }
                    
                    // While recording, alpha steps through 0.70, 0.76, 0.82, 0.88 and 0.94 by
                    // index modulo 5; when canceled it is a flat 0.6.
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .height(waveHeight)
                            .background(
                                ringColor.copy(alpha = if (isCanceled) 0.6f else (0.7f + (index % 5) * 0.06f)),
                                RoundedCornerShape(1.5.dp)
                            )
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = stringResource(R.string.recoder_cancel),
                color = if (isCanceled) cancelColor else Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

// Preview composables for the recording popup.

@androidx.compose.ui.tooling.preview.Preview(name = "Recording Popup", showBackground = true, heightDp = 600)
@androidx.compose.runtime.Composable
fun RecordingPopupPreview() {
    // Popup preview at level 12 in the recording state.
    com.talvirix.keyboard.ui.theme.KatipTheme {
        RecordingPopup(12, false)
    }
}

@androidx.compose.ui.tooling.preview.Preview(
    name = "Recording Popup — canceled", showBackground = true, heightDp = 600,
)
@androidx.compose.runtime.Composable
fun RecordingPopupCanceledPreview() {
    // Canceled preview. The level of 5 is ignored by the canceled branch, so only the fixed 8 to
    // 12 dp pattern shows.
    com.talvirix.keyboard.ui.theme.KatipTheme {
        RecordingPopup(5, true)
    }
}
