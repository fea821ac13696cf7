package com.talvirix.keyboard.ime

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.talvirix.keyboard.KeyboardSettingsManager
import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.WeChatBridgeActivity
import com.talvirix.keyboard.PermissionRequesterActivity
import com.talvirix.keyboard.R
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.data.database.AppDatabase
import com.talvirix.keyboard.data.database.entity.ClipboardItemEntity
import com.talvirix.keyboard.data.repository.ClipboardRepository
import com.talvirix.keyboard.data.repository.EmojiRepository
import com.talvirix.keyboard.data.repository.UserPhraseRepository
import com.talvirix.keyboard.ime.engine.CandidateEngine
import com.talvirix.keyboard.ime.engine.CandidateItem
import com.talvirix.keyboard.ime.engine.CandidateSource
import com.talvirix.keyboard.ime.engine.HandwritingRecognizer
import com.talvirix.keyboard.ime.engine.calculator.CalculatorCandidateHelper
import com.talvirix.keyboard.ime.engine.dict.InMemoryUyghurAssociation
import com.talvirix.keyboard.ime.engine.dict.UyghurDictLoader
import com.talvirix.keyboard.ime.engine.rime.RimeBridge
import com.talvirix.keyboard.ime.engine.rime.RimeCandidateProvider
import com.talvirix.keyboard.ime.engine.uyghur.UyghurCandidateProvider
import com.talvirix.keyboard.ime.engine.uyghur.isUyghurWordStart
import com.talvirix.keyboard.ime.engine.uyghur.resolveUyghurVowelOutput
import com.talvirix.keyboard.ime.engine.uyghur.uyghurPairedDeleteCount
import com.talvirix.keyboard.ime.layout.ToolPanelActionType
import com.talvirix.keyboard.ime.layout.ToolPanelItem
import com.talvirix.keyboard.ime.model.ChineseInputMode
import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyboardMode
import com.talvirix.keyboard.ime.model.KeyboardPresentationMode
import com.talvirix.keyboard.ime.model.KeyboardType
import com.talvirix.keyboard.ime.model.UyghurLayoutType
import com.talvirix.keyboard.ime.sound.KeySoundHelper
import com.talvirix.keyboard.ime.sound.KeyVibrationHelper
import com.talvirix.keyboard.ime.state.KeyboardState
import com.talvirix.keyboard.ime.translation.TranslationRequestSession
import com.talvirix.keyboard.ime.translation.commitChineseTranslationCandidate
import com.talvirix.keyboard.ime.translation.commitUyghurTranslationCandidate
import com.talvirix.keyboard.ime.translation.resolveTranslationSelectionChange
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ComposeKeyboardHost
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardHost
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardHostMode
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.XmlKeyboardHost
import com.talvirix.keyboard.ime.ui.xml.model.FloatingKeyboardLayoutSpec
import com.talvirix.keyboard.service.AudioRecordService
import com.talvirix.keyboard.service.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The Katip input method. It owns the keyboard state, the candidate engine and the keyboard host,
 * turns the host's callbacks into edits of the current editor, and is the lifecycle and saved-state
 * owner of its views (the Compose host needs both on the view tree).
 */
class KatipInputMethodService : InputMethodService(), LifecycleOwner, SavedStateRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateRegistryController = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateRegistryController.savedStateRegistry

    internal val keyboardState = KeyboardState()
    internal lateinit var settings: KeyboardSettingsManager
    internal lateinit var candidateEngine: CandidateEngine
    internal lateinit var clipboardRepository: ClipboardRepository
    internal lateinit var emojiRepository: EmojiRepository
    internal val translationRequestSession = TranslationRequestSession()
    internal var toolPanelPromotionItems: List<ToolPanelItem> = emptyList()
    internal var toolPanelPromotionLang: String? = null

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var keyboardHost: ImeKeyboardHost? = null
    private lateinit var callbacks: ImeKeyboardCallbacks
    private lateinit var keySoundHelper: KeySoundHelper
    private lateinit var keyVibrationHelper: KeyVibrationHelper
    private var clipboardManager: ClipboardManager? = null
    private lateinit var rimeProvider: RimeCandidateProvider

    // Render state owned by the voice, translation and handwriting features.
    private var showTranslationLoading = false
    private var showRecordingPopup = false
    private var recordingLanguage: String? = null
    private var audioAmplitude = 0
    private var isSwipeUpToCancel = false
    private var handwritingRecognizer: HandwritingRecognizer? = null
    private var handwritingClearTrigger = 0

    /** SharedPreferences holds its listeners weakly, so this one is kept in a field. */
    private val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        renderKeyboardHost()
    }

    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        val text = clipboardManager?.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(this)?.toString()
        if (!text.isNullOrBlank()) {
            serviceScope.launch { runCatching { addClipboardText(text) } }
        }
    }

    override fun onCreate() {
        super.onCreate()
        savedStateRegistryController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)

        settings = KeyboardSettingsManager.getInstance(this)
        keyboardState.uyghurLayoutType = settings.uyghurLayoutTypePreference
        keyboardState.chineseInputMode = settings.chineseInputModePreference
        keyboardState.updateKeyboardHeightLevel(settings.keyboardHeightLevel)
        keyboardState.applyOrientationDefault(resources.configuration.orientation, settings.presentationModePreference)
        keyboardState.isDarkMode = settings.darkModeEnabled

        val database = AppDatabase.getInstance(this)
        clipboardRepository = ClipboardRepository(database.clipboardDao())
        emojiRepository = EmojiRepository(database.recentEmojiDao())
        ServiceLocator.initCloudUserWordService(this)
        ServiceLocator.initCloudHotWordService()
        val (dict, association) = assets.open(UYGHUR_DICT_ASSET).use { UyghurDictLoader.load(it) }
        rimeProvider = RimeCandidateProvider(RimeBridge(this))
        candidateEngine = CandidateEngine(
            uyghurProvider = UyghurCandidateProvider(dict, association ?: InMemoryUyghurAssociation.empty()),
            chineseProvider = rimeProvider,
            userPhraseRepository = UserPhraseRepository(database.userPhraseDao()),
            cloudUserWordService = ServiceLocator.getCloudUserWordService(this),
            hotWordService = ServiceLocator.cloudHotWordService,
            settingsManager = settings,
            scope = serviceScope,
            uiDispatcher = Dispatchers.Main.immediate,
        )
        candidateEngine.setCandidateListener { renderKeyboardHost() }
        handwritingRecognizer = ServiceLocator.getHandwritingRecognizer()
        ServiceLocator.initAudioRecordService(this)
        keySoundHelper = KeySoundHelper(applicationContext)
        keyVibrationHelper = KeyVibrationHelper(applicationContext)
        callbacks = createCallbacks()

        serviceScope.launch {
            emojiRepository.observeRecentEmojis().collect {
                applyRecentEmojis(it)
                renderKeyboardHost()
            }
        }
        serviceScope.launch {
            clipboardRepository.observeClipboardItems().collect {
                applyClipboardItems(it)
                renderKeyboardHost()
            }
        }
        clipboardManager = getSystemService(ClipboardManager::class.java)
        clipboardManager?.addPrimaryClipChangedListener(clipListener)
        settings.registerOnChangeListener(settingsListener)
        serviceScope.launch { prefetchSensitiveWords(ServiceLocator.getSensitiveWordsService(this@KatipInputMethodService)) }
    }

    override fun onCreateInputView(): View {
        keyboardHost?.dispose()
        val host = when (ImeKeyboardHostMode.fromName(settings.keyboardHostMode)) {
            ImeKeyboardHostMode.XML_VIEW -> XmlKeyboardHost(this, callbacks)
            ImeKeyboardHostMode.COMPOSE -> ComposeKeyboardHost(this, candidateEngine.compositionState, callbacks)
        }
        keyboardHost = host
        window.window?.decorView?.let {
            it.setViewTreeLifecycleOwner(this)
            it.setViewTreeSavedStateRegistryOwner(this)
        }
        renderKeyboardHost()
        return host.view
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        keyboardState.updateEditorInfo(info)
        val inputClass = (info?.inputType ?: 0) and InputType.TYPE_MASK_CLASS
        if (inputClass == InputType.TYPE_CLASS_NUMBER || inputClass == InputType.TYPE_CLASS_PHONE) {
            keyboardState.switchToNumbers()
        } else if (keyboardState.currentMode == KeyboardMode.NUMBERS) {
            keyboardState.switchToLetters()
        }
        candidateEngine.reset()
        refreshAfterEdit()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        renderKeyboardHost()
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // The cursor left the composing span (a tap elsewhere): what was composed stays as typed.
        val composition = candidateEngine.compositionState
        if (composition.isComposing && (candidatesEnd == -1 || newSelEnd != candidatesEnd)) {
            currentInputConnection?.finishComposingText()
            candidateEngine.reset()
        }
        refreshAfterEdit()
        renderKeyboardHost()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        currentInputConnection?.finishComposingText()
        candidateEngine.reset()
        keyboardState.hideToolPanel()
        keyboardState.hideEmojiKeyboard()
        keyboardState.hideClipboard()
        translationRequestSession.invalidate()
        showTranslationLoading = false
        if (showRecordingPopup) stopVoiceInput(cancel = true)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onFinishInputView(finishingInput)
    }

    override fun onFinishInput() {
        keyboardState.updateEditorInfo(null)
        super.onFinishInput()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        keyboardState.applyOrientationDefault(newConfig.orientation, settings.presentationModePreference)
        // The framework rebuilds the input view for the new configuration (onCreateInputView).
        super.onConfigurationChanged(newConfig)
    }

    override fun onEvaluateFullscreenMode(): Boolean = false

    /**
     * Floating: the app keeps the whole screen (nothing is resized) and only the keyboard's own
     * rectangle takes touches; the rest of the input window lets them through to the app.
     */
    override fun onComputeInsets(outInsets: Insets) {
        super.onComputeInsets(outInsets)
        val view = keyboardHost?.view ?: return
        if (keyboardState.presentationMode != KeyboardPresentationMode.FLOATING) return
        val windowHeight = view.rootView.height
        outInsets.contentTopInsets = windowHeight
        outInsets.visibleTopInsets = windowHeight
        val location = IntArray(2)
        view.getLocationInWindow(location)
        outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION
        outInsets.touchableRegion.set(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    /**
     * Docked fills the width of the input window; floating takes the size and spot that
     * FloatingKeyboardLayoutSpec gives for this screen (the right-hand bottom corner).
     */
    private fun applyPresentationLayout(view: View) {
        val metrics = resources.displayMetrics
        view.layoutParams = if (keyboardState.presentationMode == KeyboardPresentationMode.FLOATING) {
            val spec = FloatingKeyboardLayoutSpec.forScreen(metrics.widthPixels, metrics.heightPixels, metrics.density, 0, 0)
            val position = FloatingKeyboardLayoutSpec.clampPosition(
                spec.initialX, spec.initialY, metrics.widthPixels, metrics.heightPixels, spec
            )
            FrameLayout.LayoutParams(spec.widthPx, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply {
                leftMargin = position.x
                bottomMargin = (metrics.heightPixels - position.y - spec.windowHeightPx).coerceAtLeast(0)
            }
        } else {
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onDestroy() {
        keyboardHost?.dispose()
        keyboardHost = null
        clipboardManager?.removePrimaryClipChangedListener(clipListener)
        settings.unregisterOnChangeListener(settingsListener)
        keySoundHelper.release()
        serviceScope.cancel()
        rimeProvider.shutdown()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    internal fun renderKeyboardHost() {
        val host = keyboardHost ?: return
        applyPresentationLayout(host.view)
        candidateEngine.currentType = keyboardState.currentType
        val composition = candidateEngine.compositionState
        host.render(
            ImeKeyboardRenderState(
                keyboardState = keyboardState,
                rawInput = composition.rawInput,
                displayText = composition.displayText,
                isComposing = composition.isComposing,
                hasTrailingSpace = composition.hasTrailingSpace,
                candidates = composition.candidates.toList(),
                isChineseDictLoading = composition.isChineseDictLoading,
                showCandidatePinyin = settings.candidateShowPinyin,
                showTranslationLoading = showTranslationLoading,
                showRecordingPopup = showRecordingPopup,
                recordingLanguage = recordingLanguage,
                audioAmplitude = audioAmplitude,
                isSwipeUpToCancel = isSwipeUpToCancel,
                handwritingRecognizer = handwritingRecognizer,
                handwritingClearTrigger = handwritingClearTrigger,
                toolPanelPromotionItems = toolPanelPromotionItems,
                isUyghur = LanguageManager.getInstance(this).isUyghur(),
            )
        )
    }

    private fun createCallbacks() = ImeKeyboardCallbacks(
        onKeyPress = { key -> onKeyPress(key) },
        onKeyLongPress = { key ->
            val output = (key as? Key.Character)?.longPressOutput
            if (output != null) onKeyPress(Key.Character(output, output))
        },
        onLanguageSwitch = { type -> switchLanguage(type) },
        onCollapseKeyboard = { requestHideSelf(0) },
        onToolPanelClick = {
            updateAndRender { keyboardState.toggleToolPanel() }
            // Promotions follow the app language; ServiceLocator keeps them for ten minutes.
            if (keyboardState.showToolPanel) {
                val lang = if (LanguageManager.getInstance(this).isUyghur()) "ug" else "zh"
                serviceScope.launch { loadToolPanelPromotions(lang) }
            }
        },
        onToolPanelItemClick = { item -> onToolPanelItemClick(item) },
        onDarkModeToggle = { dark ->
            updateAndRender { keyboardState.isDarkMode = dark }
            settings.darkModeEnabled = dark
        },
        // The app takes no extra for its OCR route; its camera button is on the translate tab.
        onCameraClick = { openMainApp("OPEN_TRANSLATE") },
        onLayoutSelectorClick = {
            updateAndRender {
                if (keyboardState.currentType == KeyboardType.CHINESE) {
                    keyboardState.toggleChineseLayoutSelector()
                } else {
                    keyboardState.toggleUyghurLayoutSelector()
                }
            }
        },
        onEmojiClick = { updateAndRender { keyboardState.toggleEmojiKeyboard() } },
        onTranslateClick = { updateAndRender { keyboardState.toggleTranslationBar() } },
        onUyghurLayoutSelected = { layout -> selectUyghurLayout(layout) },
        onChineseInputModeSelected = { mode -> selectChineseInputMode(mode) },
        onTranslationSubmit = { submitTranslation() },
        onTranslationNativeEdit = { text, start, end, revision ->
            if (keyboardState.applyNativeTranslationEdit(text, start, end, revision)) renderKeyboardHost()
        },
        onTranslationSelectionChange = { start, end, revision -> changeTranslationSelection(start, end, revision) },
        onTranslationClose = {
            updateAndRender {
                keyboardState.hideTranslationBar()
                keyboardState.clearTranslationText()
                translationRequestSession.invalidate()
                showTranslationLoading = false
            }
        },
        onSpaceLongPress = { startVoiceInput() },
        onSpaceReleased = { swipedUp -> stopVoiceInput(cancel = swipedUp) },
        onSpaceSwipeUpState = { cancel -> updateAndRender { isSwipeUpToCancel = cancel } },
        onSpaceSwipe = {
            updateAndRender {
                finishComposition()
                keyboardState.switchLanguagePreserveMode()
                keepTranslationBarFor(keyboardState.currentType)
            }
        },
        onEmojiSelected = { emoji ->
            commitText(emoji)
            serviceScope.launch { runCatching { emojiRepository.addRecentEmoji(emoji) } }
        },
        onEmojiBackspace = { onKeyPress(Key.Action.Backspace) },
        onEmojiEnter = { onKeyPress(Key.Action.Enter) },
        onClipboardItemClick = { item -> commitText(item.text) },
        onClipboardTranslateClick = { item -> translateClipboardItem(item) },
        onClipboardDeleteAllClick = {
            serviceScope.launch { runCatching { clipboardRepository.deleteAllClipboardItems() } }
        },
        onCandidateClick = { index -> onCandidateClick(index) },
        onCandidateDismiss = { candidateEngine.reset() },
        onHandwritingBackspace = { onKeyPress(Key.Action.Backspace) },
        onHandwritingCandidatesReady = { texts ->
            candidateEngine.compositionState.updateCandidates(
                texts.map { CandidateItem(it, source = CandidateSource.HANDWRITING) }
            )
            candidateEngine.notifyCandidatesChanged()
        },
        onLoadMoreCandidates = { candidateEngine.loadMoreCandidates() },
        onOpenKeyboardSettings = { openMainApp("OPEN_KEYBOARD_SETTINGS") },
        onCompositionDisplayUpdate = { displayText, rawInput, isComposing ->
            val ic = currentInputConnection
            if (isComposing && !keyboardState.showTranslationBar) {
                ic?.setComposingText(displayText.ifEmpty { rawInput }, 1)
            } else {
                ic?.finishComposingText()
            }
        },
        onKeyboardHeightLevelChange = { level ->
            updateAndRender {
                keyboardState.updateKeyboardHeightLevel(level)
                settings.keyboardHeightLevel = keyboardState.keyboardHeightLevel
            }
        },
        onKeyboardHeightReset = {
            updateAndRender {
                keyboardState.updateKeyboardHeightLevel(0)
                settings.keyboardHeightLevel = 0
            }
        },
        onKeyboardHeightAdjustDone = { updateAndRender { keyboardState.hideKeyboardHeightAdjuster() } },
    )

    private inline fun updateAndRender(change: () -> Unit) {
        change()
        renderKeyboardHost()
    }

    private fun onKeyPress(key: Key) {
        if (settings.keySoundEnabled) keySoundHelper.playKeyClick()
        if (settings.keyVibrationEnabled) keyVibrationHelper.vibrate()
        candidateEngine.currentType = keyboardState.currentType
        when (key) {
            is Key.Character -> typeCharacter(key)
            Key.Action.Shift -> keyboardState.handleShift()
            Key.Action.CapsLock -> {
                keyboardState.isShiftLocked = !keyboardState.isShiftLocked
                keyboardState.switchToLetters()
            }
            Key.Action.Backspace -> deleteBackward()
            Key.Action.Enter, Key.Action.DynamicEnter -> pressEnter()
            Key.Action.Space, Key.Action.SimpleSpace -> typeSpace()
            Key.Action.SwitchToNumbers -> { finishComposition(); keyboardState.switchToNumbers() }
            Key.Action.SwitchToLetters -> { finishComposition(); keyboardState.switchToLetters() }
            Key.Action.SwitchToSymbols -> { finishComposition(); keyboardState.switchToSymbols() }
            Key.Action.SwitchLanguage, Key.Action.SwitchLanguageNumeric -> {
                finishComposition()
                keyboardState.switchLanguage()
                keepTranslationBarFor(keyboardState.currentType)
            }
            Key.Action.HideKeyboard -> requestHideSelf(0)
            Key.Action.LeftArrow -> sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT)
            Key.Action.RightArrow -> sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT)
            is Key.SymbolTab -> keyboardState.updateSelectedSymbolTab(key.tabIndex)
            Key.Empty -> Unit
        }
        refreshAfterEdit()
        renderKeyboardHost()
    }

    private fun typeCharacter(key: Key.Character) {
        val output = key.shiftOutput?.takeIf { keyboardState.isShiftActive() } ?: key.output
        val type = keyboardState.currentType
        val mode = keyboardState.currentMode
        val composition = candidateEngine.compositionState
        when {
            type == KeyboardType.UYGHUR && keyboardState.isLetterMode() -> {
                val previous = composition.rawInput.lastOrNull() ?: textBeforeCursor(1).lastOrNull()
                val text = resolveUyghurVowelOutput(output, previous)
                if (shouldRouteToUyghurCandidateTranslation(type, mode, settings.uyghurCandidateMatchingEnabled)) {
                    candidateEngine.appendInput(text)
                    // The bar shows no composing span, so there the letters stand in its text at
                    // once and a chosen candidate replaces the word before the caret.
                    if (keyboardState.showTranslationBar) keyboardState.replaceTranslationSelection(text)
                } else {
                    commitText(text)
                }
            }
            // Pinyin letters compose through Rime; punctuation and capitals go to the editor.
            type == KeyboardType.CHINESE && keyboardState.isLetterMode() && candidateEngine.composes(type) &&
                output.length == 1 && output[0] in 'a'..'z' ->
                candidateEngine.appendInput(output)
            else -> {
                finishComposition()
                val close = key.pairedClose
                commitText(output + close.orEmpty())
                // A paired mark puts the cursor between its two halves.
                if (close != null) {
                    val cursor = textBeforeCursor(MAX_CONTEXT).length - close.length
                    currentInputConnection?.setSelection(cursor, cursor)
                }
            }
        }
        keyboardState.resetShiftAfterType()
    }

    private fun typeSpace() {
        val composition = candidateEngine.compositionState
        if (composition.isComposing) {
            if (keyboardState.currentType == KeyboardType.CHINESE && composition.hasCandidates) {
                onCandidateClick(0)
                return
            }
            commitText(if (uyghurLettersInBar()) " " else composition.rawInput + " ")
            candidateEngine.reset()
            return
        }
        if (composition.isAssociating) candidateEngine.reset()
        commitText(" ")
    }

    private fun deleteBackward() {
        val composition = candidateEngine.compositionState
        if (composition.isComposing) {
            val count = uyghurPairedDeleteCount(composition.rawInput)
            // Deleting the last composed letters empties the composing span first; once the
            // composition ends, the span is only finished and its text would stay.
            if (uyghurLettersInBar()) {
                repeat(count) { keyboardState.deleteTranslationBackward() }
            } else if (count >= composition.rawInput.length) {
                currentInputConnection?.commitText("", 1)
            }
            candidateEngine.deleteInput(count)
            return
        }
        if (composition.hasCandidates) candidateEngine.reset()
        if (keyboardState.showTranslationBar) {
            keyboardState.deleteTranslationBackward()
            return
        }
        val ic = currentInputConnection ?: return
        if (!ic.getSelectedText(0).isNullOrEmpty()) {
            ic.commitText("", 1)
            return
        }
        val before = textBeforeCursor(2)
        if (before.isEmpty()) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
        } else {
            // A hamza and its vowel go together, whether the rule added the hamza or not; counted
            // in code points, so an emoji (a surrogate pair) goes whole.
            ic.deleteSurroundingTextInCodePoints(uyghurPairedDeleteCount(before), 0)
        }
    }

    private fun pressEnter() {
        val composition = candidateEngine.compositionState
        if (composition.isComposing) {
            finishComposition()
            return
        }
        if (composition.hasCandidates) candidateEngine.reset()
        val ic = currentInputConnection ?: return
        val action = keyboardState.getImeAction()
        if (keyboardState.isMultilineInput() ||
            action == EditorInfo.IME_ACTION_NONE ||
            action == EditorInfo.IME_ACTION_UNSPECIFIED
        ) {
            ic.commitText("\n", 1)
        } else {
            ic.performEditorAction(action)
        }
    }

    private fun onCandidateClick(index: Int) {
        if (!shouldAcceptCandidateSelection(
                keyboardState.showTranslationBar,
                translationRequestSession.isEditingAllowed
            )
        ) {
            return
        }
        val composition = candidateEngine.compositionState
        val wasAssociating = composition.isAssociating
        val item = composition.candidates.getOrNull(index) ?: return
        if (keyboardState.currentType == KeyboardType.CHINESE && composition.isComposing) {
            // A Rime pick: the engine ends the composition or, for a partial pick, narrows it.
            candidateEngine.selectChineseCandidate(index, ::commitText)
            refreshAfterEdit()
            renderKeyboardHost()
            return
        }
        // The text replaces the composing span before the engine ends the composition (which
        // would otherwise leave the composed text in place).
        when (item.source) {
            CandidateSource.CALCULATOR -> {
                // The result replaces the expression it was computed from.
                val before = textBeforeCursor(MAX_CONTEXT)
                currentInputConnection?.deleteSurroundingText(
                    CalculatorCandidateHelper.getExpressionLength(before),
                    0
                )
                commitText(item.text)
            }
            CandidateSource.HANDWRITING -> {
                commitText(item.text)
                handwritingClearTrigger++
            }
            else -> if (keyboardState.showTranslationBar) {
                val editor = keyboardState.translationEditor
                keyboardState.applyTranslationEditor(
                    if (keyboardState.currentType == KeyboardType.UYGHUR) {
                        commitUyghurTranslationCandidate(editor, item.text, wasAssociating)
                    } else {
                        commitChineseTranslationCandidate(editor, item.text)
                    }
                )
            } else {
                commitText(selectedCandidateCommitText(item.text, keyboardState.currentType, wasAssociating))
            }
        }
        candidateEngine.selectCandidate(index)
        refreshAfterEdit()
        renderKeyboardHost()
    }

    private fun switchLanguage(type: KeyboardType) {
        finishComposition()
        keyboardState.currentType = type
        keyboardState.currentMode = KeyboardMode.LETTERS
        keyboardState.isShiftLocked = false
        keepTranslationBarFor(type)
        refreshAfterEdit()
        renderKeyboardHost()
    }

    /** The bar stays across a language switch except to English, where typing would go into a hidden bar. */
    private fun keepTranslationBarFor(type: KeyboardType) {
        if (!shouldKeepTranslationBarAfterLanguageSwitch(type)) keyboardState.hideTranslationBar()
    }

    private fun selectUyghurLayout(layout: UyghurLayoutType) {
        keyboardState.updateUyghurLayout(layout)
        settings.uyghurLayoutTypePreference = layout
        keyboardState.hideUyghurLayoutSelector()
        renderKeyboardHost()
    }

    private fun selectChineseInputMode(mode: ChineseInputMode) {
        finishComposition()
        keyboardState.updateChineseInputMode(mode)
        settings.chineseInputModePreference = mode
        keyboardState.hideChineseLayoutSelector()
        renderKeyboardHost()
    }

    private fun changeTranslationSelection(start: Int, end: Int, revision: Long) {
        val composition = candidateEngine.compositionState
        val editor = resolveTranslationSelectionChange(
            keyboardState.translationEditor,
            keyboardState.currentType,
            composition.isComposing,
            composition.displayText.ifEmpty { composition.rawInput },
            start,
            end,
            revision,
        )
        if (editor != null) {
            keyboardState.applyTranslationEditor(editor)
        } else {
            keyboardState.updateTranslationSelection(start, end, revision)
        }
        renderKeyboardHost()
    }

    private fun translateClipboardItem(item: ClipboardItemEntity) {
        keyboardState.hideClipboard()
        if (!keyboardState.showTranslationBar) keyboardState.toggleTranslationBar()
        keyboardState.replaceTranslationSelection(item.text)
        renderKeyboardHost()
    }

    private fun onToolPanelItemClick(item: ToolPanelItem) {
        when (val action = item.actionType) {
            is ToolPanelActionType.Feature -> when (action.featureId) {
                "clipboard" -> keyboardState.toggleClipboard()
                "translate" -> keyboardState.toggleTranslationBar()
                "keyboard_height" -> if (keyboardState.isKeyboardHeightAdjustSupported()) {
                    keyboardState.showKeyboardHeightAdjusterFromToolPanel()
                }
                "floating_keyboard" -> {
                    val mode = if (keyboardState.presentationMode == KeyboardPresentationMode.FLOATING) {
                        KeyboardPresentationMode.DOCKED
                    } else {
                        KeyboardPresentationMode.FLOATING
                    }
                    keyboardState.setPresentationMode(mode, manual = true)
                    settings.presentationModePreference = mode
                    keyboardState.hideToolPanel()
                }
                "open_account" -> openMainApp(null)
            }
            is ToolPanelActionType.LaunchApp ->
                packageManager.getLaunchIntentForPackage(action.packageName)?.let {
                    startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            is ToolPanelActionType.OpenUrl ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // The bridge activity checks the privacy consent before it hands the launch to WeChat.
            is ToolPanelActionType.LaunchMiniProgram -> startActivity(
                Intent(this, WeChatBridgeActivity::class.java)
                    .putExtra(WeChatBridgeActivity.EXTRA_USER_NAME, action.userName)
                    .putExtra(WeChatBridgeActivity.EXTRA_PATH, action.path)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        renderKeyboardHost()
    }

    /** Opens the companion app, with [extra] set to true when given (as the app's MainActivity reads it). */
    private fun openMainApp(extra: String?) {
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (extra != null) intent.putExtra(extra, true)
        startActivity(intent)
    }

    /** Voice and translation need an account; without one the app opens on its login tab. */
    private fun ensureLoggedIn(): Boolean {
        if (AuthManager.isLoggedIn(this)) return true
        Toast.makeText(this, R.string.login_required_translate_voice, Toast.LENGTH_SHORT).show()
        openMainApp("OPEN_FOR_LOGIN")
        return false
    }

    /**
     * Space long-press: records while the finger stays down. The microphone permission can only be
     * asked from an activity, so without it the request opens and the next long-press records.
     */
    private fun startVoiceInput() {
        if (!ensureLoggedIn()) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            PermissionRequesterActivity.onPermissionResult = { _, granted ->
                if (!granted) Toast.makeText(this, R.string.toast_record_permission_denied, Toast.LENGTH_SHORT).show()
            }
            startActivity(
                Intent(this, PermissionRequesterActivity::class.java)
                    .putExtra(PermissionRequesterActivity.EXTRA_PERMISSION, Manifest.permission.RECORD_AUDIO)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        finishComposition()
        val started = ServiceLocator.audioRecordService.startRecording(object : AudioRecordService.AudioAmplitudeCallback {
            // Called on the sampling thread.
            override fun onAmplitudeChanged(amplitude: Int) {
                serviceScope.launch { if (showRecordingPopup) updateAndRender { audioAmplitude = amplitude } }
            }
        })
        if (!started) {
            Toast.makeText(this, R.string.toast_record_start_failed, Toast.LENGTH_SHORT).show()
            return
        }
        updateAndRender {
            showRecordingPopup = true
            recordingLanguage = if (keyboardState.currentType == KeyboardType.UYGHUR) "uy" else "zh"
            audioAmplitude = 0
            isSwipeUpToCancel = false
        }
    }

    /** Release of the space long-press: a swipe up cancels, a too short take is dropped. */
    private fun stopVoiceInput(cancel: Boolean) {
        if (!showRecordingPopup) return
        val language = recordingLanguage ?: "zh"
        val recorder = ServiceLocator.audioRecordService
        val (audio, duration) = recorder.stopRecording()
        updateAndRender {
            showRecordingPopup = false
            recordingLanguage = null
            audioAmplitude = 0
            isSwipeUpToCancel = false
        }
        when {
            cancel -> Toast.makeText(this, R.string.toast_record_canceled, Toast.LENGTH_SHORT).show()
            duration < recorder.getMinRecordingDuration() ->
                Toast.makeText(this, R.string.toast_speech_too_short, Toast.LENGTH_SHORT).show()
            audio == null -> Toast.makeText(this, R.string.toast_record_failed, Toast.LENGTH_SHORT).show()
            else -> serviceScope.launch { stopRecordingAndConvert(language, audio) }
        }
    }

    internal fun recordUserInputCommit(source: String, action: String, text: String) {
        ServiceLocator.userInputRecordService.recordCommit(source, action, text)
    }

    /**
     * Translates the bar's text (Chinese to Uyghur on the Chinese keyboard, Uyghur to Chinese on the
     * Uyghur one) and commits the result into the host editor. The request session blocks edits
     * while it runs; a close in between makes the answer stale, so it is dropped.
     */
    private fun submitTranslation() {
        finishComposition()
        val text = keyboardState.translationText
        if (text.isBlank() || !translationRequestSession.isEditingAllowed || !ensureLoggedIn()) {
            renderKeyboardHost()
            return
        }
        val from = if (keyboardState.currentType == KeyboardType.UYGHUR) "uy" else "zh"
        val to = if (from == "zh") "uy" else "zh"
        val generation = translationRequestSession.begin()
        updateAndRender { showTranslationLoading = true }
        serviceScope.launch {
            // The sensitive-word check runs inside translationCreate, before anything is sent.
            val result = ServiceLocator.translationService.translationCreate(from, to, text)
            val current = translationRequestSession.isCurrent(generation)
            translationRequestSession.finish(generation)
            if (current) {
                result.onSuccess { record -> currentInputConnection?.commitText(record.resultWord, 1) }
                    .onFailure { error ->
                        Toast.makeText(
                            this@KatipInputMethodService,
                            error.message ?: getString(R.string.toast_translation_failed),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
            }
            val transition = finishTranslationLoading(showTranslationLoading)
            showTranslationLoading = transition.isLoading
            if (transition.shouldRenderKeyboardHost) renderKeyboardHost()
        }
    }

    /** Commits what is composing as typed and ends the composition. */
    private fun finishComposition() {
        val composition = candidateEngine.compositionState
        if (composition.isComposing && !uyghurLettersInBar()) {
            commitText(composition.displayText.ifEmpty { composition.rawInput })
        }
        if (composition.isComposing || composition.hasCandidates) candidateEngine.reset()
    }

    /** Whether typed Uyghur letters already stand in the translation bar's text (see typeCharacter). */
    private fun uyghurLettersInBar(): Boolean =
        keyboardState.showTranslationBar && keyboardState.currentType == KeyboardType.UYGHUR

    /**
     * Recomputes what depends on the text before the cursor: the word-start flag for the hamza
     * labels, and the calculator result in numbers mode.
     */
    private fun refreshAfterEdit() {
        val before = textBeforeCursor(MAX_CONTEXT)
        val composition = candidateEngine.compositionState
        keyboardState.uyghurWordStart = isUyghurWordStart(composition.rawInput.lastOrNull() ?: before.lastOrNull())
        if (keyboardState.currentMode == KeyboardMode.NUMBERS) {
            candidateEngine.showCalculatorCandidates(before)
        }
    }

    /** Commits into the translation bar while it is open, else into the host editor. */
    private fun commitText(text: String) {
        if (keyboardState.showTranslationBar) {
            keyboardState.replaceTranslationSelection(text)
        } else {
            currentInputConnection?.commitText(text, 1)
        }
    }

    private fun textBeforeCursor(length: Int): String =
        currentInputConnection?.getTextBeforeCursor(length, 0)?.toString().orEmpty()

    private fun KeyboardState.isLetterMode(): Boolean =
        currentMode != KeyboardMode.NUMBERS && currentMode != KeyboardMode.SYMBOLS

    private companion object {
        const val UYGHUR_DICT_ASSET = "uyghur_dict.bin"
        const val MAX_CONTEXT = 64
    }
}
