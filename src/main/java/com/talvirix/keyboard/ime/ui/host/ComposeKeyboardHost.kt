/*
 * Hosts the input method's keyboard UI inside a Jetpack Compose view. Each render call replaces
 * the view's whole composition with a KeyboardView built from that call's render state. The
 * composition state and the callback set fixed at construction are passed unchanged on every call.
 * The content is wrapped in MaterialTheme and a forced left-to-right layout direction. dispose
 * tears down the composition and drops the remembered state.
 */
package com.talvirix.keyboard.ime.ui.host

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.LayoutDirection
import com.talvirix.keyboard.ime.engine.CompositionState
import com.talvirix.keyboard.ime.ui.KeyboardView

/**
 * compositionState and callbacks are captured once, so changing any handler needs a new host
 * instance rather than another render call.
 */
class ComposeKeyboardHost(
    context: Context,
    private val compositionState: CompositionState,
    private val callbacks: ImeKeyboardCallbacks
) : ImeKeyboardHost {
    /**
     * The view is created eagerly with the host, and its composition is released either when the
     * view tree's lifecycle owner is destroyed or when dispose is called explicitly.
     */
    override val view: ComposeView = ComposeView(context).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }

    /**
     * Holds the state passed to the most recent render, assigned before the content is replaced
     * and reset to null by dispose.
     */
    private var lastState: ImeKeyboardRenderState? = null

    override fun render(state: ImeKeyboardRenderState) {
        lastState = state
        // setContent swaps in a new composable lambda that captures this state, so the previous
        // state's values are fully superseded rather than merged.
        view.setContent {
            MaterialTheme {
                // The keyboard layout is always laid out left-to-right, even for RTL scripts
                CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Ltr
                ) {
                    // Per-render values such as showTranslationLoading, audioAmplitude and
                    // handwritingClearTrigger are read from state, so the only way to update them
                    // here is another render call with a new state object.
                    KeyboardView(
                        keyboardState = state.keyboardState,
                        compositionState = compositionState,
                        onKeyPress = callbacks.onKeyPress,
                        onKeyLongPress = callbacks.onKeyLongPress,
                        onLanguageSwitch = callbacks.onLanguageSwitch,
                        onCollapseKeyboard = callbacks.onCollapseKeyboard,
                        onToolPanelClick = callbacks.onToolPanelClick,
                        onToolPanelItemClick = callbacks.onToolPanelItemClick,
                        onDarkModeToggle = callbacks.onDarkModeToggle,
                        onCameraClick = callbacks.onCameraClick,
                        onLayoutSelectorClick = callbacks.onLayoutSelectorClick,
                        onEmojiClick = callbacks.onEmojiClick,
                        onTranslateClick = callbacks.onTranslateClick,
                        onUyghurLayoutSelected = callbacks.onUyghurLayoutSelected,
                        onChineseInputModeSelected = callbacks.onChineseInputModeSelected,
                        onTranslationSubmit = callbacks.onTranslationSubmit,
                        onTranslationNativeEdit = callbacks.onTranslationNativeEdit,
                        onTranslationSelectionChange = callbacks.onTranslationSelectionChange,
                        onTranslationClose = callbacks.onTranslationClose,
                        showTranslationLoading = state.showTranslationLoading,
                        onSpaceLongPress = callbacks.onSpaceLongPress,
                        onSpaceReleased = callbacks.onSpaceReleased,
                        onSpaceSwipeUpState = callbacks.onSpaceSwipeUpState,
                        onSpaceSwipe = callbacks.onSpaceSwipe,
                        showRecordingPopup = state.showRecordingPopup,
                        recordingLanguage = state.recordingLanguage,
                        audioAmplitude = state.audioAmplitude,
                        isSwipeUpToCancel = state.isSwipeUpToCancel,
                        onEmojiSelected = callbacks.onEmojiSelected,
                        onEmojiBackspace = callbacks.onEmojiBackspace,
                        onEmojiEnter = callbacks.onEmojiEnter,
                        onClipboardItemClick = callbacks.onClipboardItemClick,
                        onClipboardTranslateClick = callbacks.onClipboardTranslateClick,
                        onClipboardDeleteAllClick = callbacks.onClipboardDeleteAllClick,
                        showCandidatePinyin = state.showCandidatePinyin,
                        onCandidateClick = callbacks.onCandidateClick,
                        onCandidateDismiss = callbacks.onCandidateDismiss,
                        handwritingRecognizer = state.handwritingRecognizer,
                        onHandwritingCandidatesReady = callbacks.onHandwritingCandidatesReady,
                        handwritingClearTrigger = state.handwritingClearTrigger,
                        onHandwritingBackspace = callbacks.onHandwritingBackspace,
                        onOpenKeyboardSettings = callbacks.onOpenKeyboardSettings,
                        onCompositionDisplayUpdate = callbacks.onCompositionDisplayUpdate,
                        onKeyboardHeightLevelChange = callbacks.onKeyboardHeightLevelChange,
                        onKeyboardHeightReset = callbacks.onKeyboardHeightReset,
                        onKeyboardHeightAdjustDone = callbacks.onKeyboardHeightAdjustDone
                    )
                }
            }
        }
    }

    override fun dispose() {
        // Releases the current composition first; lastState is then cleared so the host keeps no
        // render state after teardown.
        view.disposeComposition()
        lastState = null
    }
}
