/*
 * Holds the translate screen's event handlers and small pieces of UI, all as top-level functions
 * that read and write Compose state objects passed in by the caller. Text translation, history
 * deletion and voice recording each go through these handlers, which check for a signed-in user
 * first and open login when there is none. A recording session starts with a press that stores the
 * drag origin, continues with drag updates that toggle the cancel hint, and ends with a release
 * that stops the recorder. The release then decides from the drag distance and the recorded
 * duration whether to send the audio to the view model for recognition and translation. The
 * recording flags, target language and drag positions are shared by the start, drag and end
 * handlers, so every start must be paired with an end for the flags to reset.
 */
package com.talvirix.keyboard.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavController
import com.talvirix.keyboard.R
import com.talvirix.keyboard.auth.LoginLauncherState
import com.talvirix.keyboard.extensions.isChineseText
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.service.AudioRecordService
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.viewmodel.TranslateViewModel
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import kotlinx.coroutines.CoroutineScope

// Dragging left from the record button by more than this distance cancels the recording.
private const val RECORD_CANCEL_THRESHOLD_PX = 200f

/**
 * A word recording shorter than this many milliseconds is rejected with a "too short" toast
 * instead of being sent for recognition; for example, 900 ms is rejected and 1000 ms is sent.
 */
private const val MIN_WORD_RECORDING_MS = 1000L

/**
 * A sentence recording must run at least this many milliseconds, twice the word minimum, before
 * its audio is sent for recognition.
 */
private const val MIN_SENTENCE_RECORDING_MS = 2000L

/**
 * These read and write helpers only unwrap `.value`, `.intValue` or `.floatValue`. When one is
 * called during composition, as `TranslateColumn` does, Compose tracks the read, so a later write
 * recomposes the caller.
 */
private fun readDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingIndex(state: MutableState<Int?>): Int? = state.value

private fun readWordRecording(state: MutableState<Boolean>): Boolean = state.value

private fun writeWordRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInputText(state: MutableState<String>): String = state.value

private fun readSentenceRecording(state: MutableState<Boolean>): Boolean = state.value

private fun writeSentenceRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Uses `intValue` on the primitive int state, so no boxed Integer is involved.
 */
private fun readAmplitude(state: MutableIntState): Int = state.intValue

private fun readPopupVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writePopupVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDragOrigin(state: MutableFloatState): Float = state.floatValue

private fun readDragCurrent(state: MutableFloatState): Float = state.floatValue

private fun onTranslateClick(
    loginLauncherState: LoginLauncherState,
    context: Context,
    viewModel: TranslateViewModel,
    currentUser: User?,
    inputText: String
) {
    // An anonymous user is sent to login, and no input check or translation happens in that case.
    if (currentUser == null) {
        loginLauncherState.launch()
    } else {
        if (inputText.isEmpty()) {
            KatipToast.showShort(context, R.string.toast_please_input_text)
        } else {
            // The direction is picked from the text itself. Input that `isChineseText` accepts is
            // translated zh to uy, and anything else, including mixed text it rejects, is treated
            // as Uyghur and translated uy to zh.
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

private fun onInputDone(
    onTranslate: () -> Unit,
    focusManager: FocusManager,
    keyboardActionScope: KeyboardActionScope
) {
    // Translation runs before focus is cleared. The IME is dismissed whatever the outcome, even
    // when the translate handler only shows the empty-input toast or opens login.
    onTranslate()
    focusManager.clearFocus()
}

private fun buildHistoryList(
    items: State<List<TranslationRecord>>,
    swipedItems: SnapshotStateMap<Int, Float>,
    coroutineScope: CoroutineScope,
    mediaPlayer: MediaPlayer,
    context: Context,
    viewModel: TranslateViewModel,
    layoutSpec: TranslateLayoutSpec,
    showDeleteHistoryDialog: MutableState<Boolean>,
    pendingDeleteIndex: MutableState<Int?>,
    currentUser: State<User?>,
    isTranslating: State<Boolean>,
    scope: LazyListScope
) {
    // The list is read once, so every row added below comes from the same snapshot even if the
    // state changes while the rows are being declared.
    val itemsSnapshot = items.value

    // Each row receives its list position, and that position is what later ends up in
    // `pendingDeleteIndex` and is passed to `deleteTranslation`.
    scope.itemsIndexed(
        items = itemsSnapshot
    ) { index, entry ->
        TranslateHistoryRow(
            context = context,
            index = index,
            entry = entry,
            swipedItems = swipedItems,
            coroutineScope = coroutineScope,
            mediaPlayer = mediaPlayer,
            layoutSpec = layoutSpec,
            showDeleteHistoryDialog = showDeleteHistoryDialog,
            pendingDeleteIndex = pendingDeleteIndex
        )
    }

    // The loading card is appended after all history rows, so it appears at the end of the list
    // only while a translation is in flight.
    if (isTranslating.value) {
        scope.item {
            TranslateLoadingCard()
        }
    }
}

private fun onDeleteRequestNoLogin(
    loginLauncherState: LoginLauncherState,
    navController: NavController,
    currentUser: User?
) {
    // Despite the name, a signed-in user is navigated to the OCR camera route with "zh" as its
    // argument, and only an anonymous user gets the login flow.
    if (currentUser == null) {
        loginLauncherState.launch()
    } else {
        navController.navigate(Screen.OCRCamera.createRoute("zh"))
    }
}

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

    // Two permission checks guard the recorder. The Accompanist state decides whether to request
    // permission at all, then `checkSelfPermission` is asked again right before starting. If that
    // second check fails, a request is launched and the start counts as failed.
    if (recordPermissionState.status.isGranted) {
        // The press position becomes both the drag origin and the current position, so the drag
        // difference starts at zero and the cancel hint starts hidden.
        writeDragOriginX(dragStartX, offsetX)
        writeDragCurrentX(dragCurrentX, offsetX)
        writePopupVisible(showCancelHint, false)
        // Every failure path yields false. A `SecurityException` therefore shows the permission
        // toast and then the generic failure toast below, so the user sees two toasts.
        val started = try {
            if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                ServiceLocator.getAudioRecordService().startRecording(
                    AudioRecordService.AudioAmplitudeCallback { amplitude ->
                        recordingAmplitude.intValue = amplitude.toInt()
                    }
                )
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
        // Only a successful start sets the recording flags. The word flow sets the target language
        // to "zh" and also raises the sentence flag.
        if (started) {
            writeWordRecording(isWordRecording, true)
            writeRecordingTargetLang(recordingTargetLang, "zh")
            writeSentenceRecording(isSentenceRecording, true)
        } else {
            KatipToast.showShort(context, R.string.toast_record_failed)
        }
    } else {
        recordPermissionState.launchPermissionRequest()
    }
}

private fun onWordRecordDrag(
    dragStartX: MutableFloatState,
    dragCurrentX: MutableFloatState,
    showCancelHint: MutableState<Boolean>,
    offsetX: Float
) {
    writeDragCurrentX(dragCurrentX, offsetX)
    // The hint is shown once the finger is more than 200 px left of where it pressed. For example,
    // an origin of 500 and a current position of 250 give 250, which shows the hint, while any
    // drag to the right gives a negative difference and never shows it.
    writePopupVisible(showCancelHint, (readDragOrigin(dragStartX) - readDragCurrent(dragCurrentX)) > RECORD_CANCEL_THRESHOLD_PX)
}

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
    // A release with no active recording does nothing, so a release after a failed start never
    // calls `stopRecording`.
    if (readWordRecording(isWordRecording)) {
        val result = ServiceLocator.getAudioRecordService().stopRecording()
        val filePath = result.first
        val duration = result.second
        // Cancellation is decided from the stored drag positions with the same 200 px rule that
        // drives the hint, so the popup and the final outcome agree.
        val canceled = (dragStartX.floatValue - dragCurrentX.floatValue) > RECORD_CANCEL_THRESHOLD_PX

        // All flags are cleared before any toast or request, so the UI leaves the recording state
        // whichever branch follows.
        writeWordRecording(isWordRecording, false)
        writeRecordingTargetLang(recordingTargetLang, null)
        writeSentenceRecording(isSentenceRecording, false)

        if (!canceled) {
            if (duration >= MIN_WORD_RECORDING_MS) {
                KatipToast.showShort(context, R.string.toast_record_finished)
                // A null file path skips the request silently, although the "finished" toast has
                // already been shown.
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
 * Matches the word start handler, except that a successful start sets the target language to "uy".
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
                ServiceLocator.getAudioRecordService().startRecording(
                    AudioRecordService.AudioAmplitudeCallback { amplitude ->
                        recordingAmplitude.intValue = amplitude.toInt()
                    }
                )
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
 * Follows the same 200 px leftward cancel rule as the word drag handler.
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
    // Gated on the word-recording flag, which both start handlers set, and uses the 2000 ms
    // minimum. A kept recording is sent as uy to zh.
    if (readWordRecording(isWordRecording)) {
        val result = ServiceLocator.getAudioRecordService().stopRecording()
        val filePath = result.first
        val duration = result.second
        val canceled = (dragStartX.floatValue - dragCurrentX.floatValue) > RECORD_CANCEL_THRESHOLD_PX

        writeWordRecording(isWordRecording, false)
        writeRecordingTargetLang(recordingTargetLang, null)
        writeSentenceRecording(isSentenceRecording, false)

        if (!canceled) {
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

private fun onDeleteConfirm(
    showDeleteHistoryDialog: MutableState<Boolean>,
    pendingDeleteIndex: MutableState<Int?>,
    viewModel: TranslateViewModel
) {
    // The dialog closes first. The delete runs only if an index was stored, and the index is then
    // cleared, so a repeated confirm cannot delete a second row.
    writeDialogOpen(showDeleteHistoryDialog, false)
    readPendingIndex(pendingDeleteIndex)?.let { idx ->
        viewModel.deleteTranslation(idx)
        writePendingIndex(pendingDeleteIndex, null)
    }
}

private fun onDeleteDismiss(
    showDeleteHistoryDialog: MutableState<Boolean>,
    pendingDeleteIndex: MutableState<Int?>
) {
    // Cancelling clears the stored index as well, so the next confirm cannot act on a stale
    // position.
    writeDialogOpen(showDeleteHistoryDialog, false)
    writePendingIndex(pendingDeleteIndex, null)
}

@Composable
private fun ColumnScope.TranslateColumn(
    recordingAmplitude: MutableIntState,
    showCancelHint: MutableState<Boolean>
) {
    // The column spans 88% of the parent width and is centered. Its popup reads the amplitude and
    // the cancel flag during composition, so amplitude callbacks and drag updates redraw it.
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
    // Only clears the translating flag in the view model, which removes the loading card from the
    // history list.
    viewModel.updateTranslating(false)
}

private fun emptyAction() {}
