/*
 * Renders the whole keyboard surface from keyboardState and the optional composition state. It
 * first derives composition snapshots, the keyboard language, the theme colors and a height scale.
 * It then stacks a top chrome row, an optional emoji area and a main area that shows one of
 * several things: the tool panel, the clipboard, a layout selector, the handwriting canvas or the
 * key rows. A recording overlay, a height-adjust overlay and a key preview popup are layered on
 * top of that. User actions leave only through the callbacks. The lambdas defined here write back
 * to keyboardState only to hide the emoji keyboard, the clipboard or a selector, or to set symbol
 * mode. pressedKey is set and cleared by the key rows and drives the preview popup.
 */
package com.talvirix.keyboard.ime.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.data.database.entity.ClipboardItemEntity
import com.talvirix.keyboard.ime.engine.CompositionState
import com.talvirix.keyboard.ime.engine.HandwritingRecognizer
import com.talvirix.keyboard.ime.layout.ChineseKeyboardLayout
import com.talvirix.keyboard.ime.layout.ChineseLayoutSelector
import com.talvirix.keyboard.ime.layout.EnglishKeyboardLayout
import com.talvirix.keyboard.ime.layout.HandwritingLayout
import com.talvirix.keyboard.ime.layout.RecordingLayout
import com.talvirix.keyboard.ime.layout.SymbolKeyboardLayout
import com.talvirix.keyboard.ime.layout.ToolPanelItem
import com.talvirix.keyboard.ime.layout.ToolPanelLayout
import com.talvirix.keyboard.ime.layout.UyghurKeyboardLayout
import com.talvirix.keyboard.ime.layout.UyghurLayoutSelector
import com.talvirix.keyboard.ime.model.ChineseInputMode
import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyboardLayout
import com.talvirix.keyboard.ime.model.KeyboardMode
import com.talvirix.keyboard.ime.model.KeyboardPresentationMode
import com.talvirix.keyboard.ime.model.KeyboardType
import com.talvirix.keyboard.ime.model.UyghurLayoutType
import com.talvirix.keyboard.ime.state.KeyboardState

/**
 * Most callbacks are nullable and called with ?.invoke, so leaving one out turns that action into
 * a no-op. onKeyPress is required because the key rows, handwriting commits and the handwriting
 * space key all send keys through it.
 */
@Composable
fun KeyboardView(
    keyboardState: KeyboardState,
    compositionState: CompositionState? = null,
    onKeyPress: (Key) -> Unit,
    onKeyLongPress: ((Key) -> Unit)? = null,
    onLanguageSwitch: (KeyboardType) -> Unit = {},
    onCollapseKeyboard: () -> Unit = {},
    onToolPanelClick: () -> Unit = {},
    onToolPanelItemClick: ((ToolPanelItem) -> Unit)? = null,
    onDarkModeToggle: ((Boolean) -> Unit)? = null,
    onCameraClick: () -> Unit = {},
    onLayoutSelectorClick: () -> Unit = {},
    onEmojiClick: () -> Unit = {},
    onTranslateClick: () -> Unit = {},
    onUyghurLayoutSelected: ((UyghurLayoutType) -> Unit)? = null,
    onChineseInputModeSelected: ((ChineseInputMode) -> Unit)? = null,
    onTranslationSubmit: () -> Unit = {},
    onTranslationNativeEdit: (String, Int, Int, Long) -> Unit = { _, _, _, _ -> },
    onTranslationSelectionChange: (Int, Int, Long) -> Unit = { _, _, _ -> },
    onTranslationClose: () -> Unit = {},
    showTranslationLoading: Boolean = false,
    onSpaceLongPress: (() -> Unit)? = null,
    onSpaceReleased: ((Boolean) -> Unit)? = null,
    onSpaceSwipeUpState: ((Boolean) -> Unit)? = null,
    onSpaceSwipe: (() -> Unit)? = null,
    showRecordingPopup: Boolean = false,
    isSwipeUpToCancel: Boolean = false,
    recordingLanguage: String? = null,
    audioAmplitude: Int = 0,
    onEmojiSelected: ((String) -> Unit)? = null,
    onEmojiBackspace: (() -> Unit)? = null,
    onEmojiEnter: (() -> Unit)? = null,
    onClipboardItemClick: ((ClipboardItemEntity) -> Unit)? = null,
    onClipboardTranslateClick: ((ClipboardItemEntity) -> Unit)? = null,
    onClipboardDeleteAllClick: (() -> Unit)? = null,
    showCandidatePinyin: Boolean = false,
    onCandidateClick: ((Int) -> Unit)? = null,
    onCandidateDismiss: (() -> Unit)? = null,
    handwritingRecognizer: HandwritingRecognizer? = null,
    onHandwritingCandidatesReady: ((List<String>) -> Unit)? = null,
    handwritingClearTrigger: Int = 0,
    onHandwritingBackspace: (() -> Unit)? = null,
    onOpenKeyboardSettings: (() -> Unit)? = null,
    onCompositionDisplayUpdate: ((displayText: String, rawInput: String, isComposing: Boolean) -> Unit)? = null,
    onKeyboardHeightLevelChange: ((Int) -> Unit)? = null,
    onKeyboardHeightReset: (() -> Unit)? = null,
    onKeyboardHeightAdjustDone: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Both snapshots are rebuilt from the possibly null compositionState on every recomposition.
    // They are passed by value to the top chrome, so the chrome only sees the state as of this
    // pass.
    val compositionSnapshot = CompositionDisplaySnapshot.from(compositionState)
    val candidateHostState = CandidateHostState.from(compositionState)
    // The effect is keyed on exactly these three fields. It runs once on first composition and
    // then only when displayText, rawInput or isComposing changes, so changes to other parts of
    // the composition state are not reported.
    LaunchedEffect(
        compositionSnapshot.displayText,
        compositionSnapshot.rawInput,
        compositionSnapshot.isComposing
    ) {
        // With no listener the invoke is skipped, but the effect still relaunches whenever a key
        // changes.
        onCompositionDisplayUpdate?.invoke(
            compositionSnapshot.displayText,
            compositionSnapshot.rawInput,
            compositionSnapshot.isComposing
        )
    }

    // 键盘布局根据应用内语言切换器（LanguageManager）的设置确定
    val context = LocalContext.current
    // The keyboard language comes from the in-app LanguageManager singleton, not the system
    // locale. isUyghurLocale feeds both the symbol layout choice and the key rows below.
    val languageManager = LanguageManager.getInstance(context)
    val isUyghurLocale = languageManager.isUyghur()
    val isRtl = languageManager.isRTL()
    // 用于 stringResource() 查找的上下文：根据键盘配置的语言（而非系统语言）返回本地化字符串。
    val configContext = languageManager.applyLanguage(context)

    // Get colors based on dark mode
    val colors = KeyboardTheme.getColors(keyboardState.isDarkMode)

    // 仅底部刘海屏样式应用键盘高度缩放，悬浮模式保持原样
    val isFloatingMode = keyboardState.presentationMode == KeyboardPresentationMode.FLOATING
    // Floating mode always draws at scale 1. Docked mode maps keyboardHeightLevel through
    // KeyboardHeightConfig.levelToScale. The same value drives both the layout modifier and the
    // graphicsLayer scale on the inner Column, so the two stay in step.
    val heightScale = if (isFloatingMode) {
        1f
    } else {
        KeyboardHeightConfig.levelToScale(keyboardState.keyboardHeightLevel)
    }

    // This gap is applied as bottom padding only in docked mode; floating mode ignores it.
    val bottomSpacerHeight = KeyboardLayoutConfig.getVirtualNavigationBarBottomGap()

    // Track pressed key for popup display
    var pressedKey by remember { mutableStateOf<PressedKeyInfo?>(null) }
    // The value written here is the window position of the whole scaled key Column, not of a
    // single button. It is refreshed on every positioning pass and passed into KeyboardRows.
    var spaceButtonOffset by remember { mutableStateOf(Offset.Zero) }

    // 悬浮模式无需底部间距与导航栏内边距
    val keyboardSurfaceModifier = modifier
        .fillMaxWidth()
        .wrapContentHeight()
        .background(colors.keyboardBackground)
        .then(
            if (!isFloatingMode) {
                // background is applied before this padding, so the gap below the keys is painted
                // with the keyboard background rather than left transparent.
                Modifier.padding(bottom = bottomSpacerHeight)
            } else {
                Modifier
            }
        )
        .then(
            if (isFloatingMode) {
                Modifier
            } else {
                // Only the bottom navigation-bar inset is added, on top of the fixed gap. In
                // floating mode neither padding is applied.
                Modifier.windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
            }
        )

    // This Box is the layering host. The scaled Column is drawn first, then the height-adjust
    // overlay and the key popup in declaration order. matchParentSize in the overlay measures
    // against this Box.
    Box(modifier = keyboardSurfaceModifier) {
        // 仅底部刘海屏样式对整个键盘 UI 应用缩放；悬浮样式保持原样
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .keyboardHeightScaleLayout(heightScale)
                .graphicsLayer {
                    // graphicsLayer scaling changes only drawing, not measured size, so the
                    // measured height has to come from keyboardHeightScaleLayout applied just
                    // before it.
                    scaleY = heightScale
                    // With a pivot at the bottom centre, a scale below 1 shrinks the content
                    // toward the bottom edge, so the keys stay against the navigation area instead
                    // of leaving a gap below them.
                    transformOrigin = TransformOrigin(0.5f, 1f)
                }
                .onGloballyPositioned { coords ->
                    spaceButtonOffset = coords.positionInWindow()
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The arguments are positional. Several lambdas here share the type () -> Unit, so
            // reordering them or KeyboardTopChrome's parameters would still compile but wire
            // buttons to the wrong actions.
            KeyboardTopChrome(
                keyboardState,
                compositionSnapshot,
                candidateHostState,
                configContext,
                colors,
                showRecordingPopup,
                showTranslationLoading,
                showCandidatePinyin,
                onTranslationNativeEdit,
                onTranslationSelectionChange,
                onCameraClick,
                onTranslationSubmit,
                onTranslationClose,
                onCollapseKeyboard,
                onToolPanelClick,
                onLayoutSelectorClick,
                onEmojiClick,
                onTranslateClick,
                onLanguageSwitch,
                onCandidateClick,
                onCandidateDismiss
            )

            // Emoji 键盘作为独立的键盘区域显示在候选词行下方 (仅键盘模式时显示)
            if (keyboardState.showEmojiKeyboard) {
                // The emoji area sits between the chrome and the main Box. Its close action clears
                // showEmojiKeyboard directly, and while that flag is set the main area below
                // renders no key content.
                EmojiKeyboardView(
                    keyboardState,
                    { onEmojiSelected?.invoke(it) },
                    { onEmojiBackspace?.invoke() },
                    { onEmojiEnter?.invoke() },
                    { keyboardState.showEmojiKeyboard = false }
                )
            }

            // ========== 主键盘内容（条件切换 / 浮层覆盖） ==========
            Box(modifier = Modifier.fillMaxWidth()) {
                // Branch priority runs: tool panel, then emoji (render nothing), then clipboard,
                // Uyghur selector, Chinese selector, and finally the keys. For example, if
                // showToolPanel and showClipboard are both true, only the tool panel appears.
                if (keyboardState.showToolPanel) {
                    Box(modifier = Modifier.fillMaxWidth().background(colors.keyboardBackground)) {
                        ToolPanelLayout(
                            onToolPanelItemClick = { onToolPanelItemClick?.invoke(it) },
                            context = configContext,
                            isDarkMode = keyboardState.isDarkMode,
                            presentationMode = keyboardState.presentationMode,
                            onDarkModeToggle = { onDarkModeToggle?.invoke(it) }
                        )
                    }
                } else if (!keyboardState.showEmojiKeyboard) {
                    // ========== 普通键盘内容（工具面板未打开、emoji 键盘未打开） ==========
                    if (keyboardState.showClipboard) {
                        // Each panel is wrapped in a Box filled with the keyboard background, so
                        // every replacement view paints the same backdrop as the key area.
                        Box(modifier = Modifier.fillMaxWidth().background(colors.keyboardBackground)) {
                            ClipboardView(
                                keyboardState,
                                { onClipboardItemClick?.invoke(it) },
                                { onClipboardTranslateClick?.invoke(it) },
                                { onClipboardDeleteAllClick?.invoke() },
                                { keyboardState.showClipboard = false }
                            )
                        }
                    } else if (keyboardState.showUyghurLayoutSelector) {
                        Box(modifier = Modifier.fillMaxWidth().background(colors.keyboardBackground)) {
                            // Selecting a layout reports it first and then hides the selector.
                            // Back only hides it, leaving uyghurLayoutType unchanged.
                            UyghurLayoutSelector(
                                currentLayout = keyboardState.uyghurLayoutType,
                                onLayoutSelected = { layoutType ->
                                    onUyghurLayoutSelected?.invoke(layoutType)
                                    keyboardState.showUyghurLayoutSelector = false
                                },
                                onBackClick = { keyboardState.showUyghurLayoutSelector = false },
                                isDarkMode = keyboardState.isDarkMode
                            )
                        }
                    } else if (keyboardState.showChineseLayoutSelector) {
                        Box(modifier = Modifier.fillMaxWidth().background(colors.keyboardBackground)) {
                            // Same pattern as the Uyghur selector: report the chosen mode, then
                            // clear showChineseLayoutSelector. Back only clears the flag.
                            ChineseLayoutSelector(
                                currentMode = keyboardState.chineseInputMode,
                                onModeSelected = { mode ->
                                    onChineseInputModeSelected?.invoke(mode)
                                    keyboardState.showChineseLayoutSelector = false
                                },
                                onBackClick = { keyboardState.showChineseLayoutSelector = false },
                                isDarkMode = keyboardState.isDarkMode
                            )
                        }
                    } else {
                        // During recording the keys are made fully transparent rather than
                        // removed. They stay in layout, so this area keeps its height under the
                        // recording overlay.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                // 录音弹窗显示时隐藏按键区域
                                .graphicsLayer { alpha = if (showRecordingPopup) 0f else 1f }
                                // 键盘按键区域：使用主题键盘背景色
                                .background(colors.keyboardBackground),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // 键盘行显示 - 根据键盘类型和模式选择正确的键盘布局
                            // 仅普通键盘模式（非工具面板、非 emoji 键盘）时可见
                            val keyboardLayout = when (keyboardState.currentType) {
                                // Each inner when lists every KeyboardMode with no else branch, so
                                // adding a mode forces an update in all three branches. SYMBOLS is
                                // shared by all types and depends on the locale and
                                // selectedSymbolTab.
                                KeyboardType.UYGHUR -> {
                                    when (keyboardState.currentMode) {
                                        KeyboardMode.SYMBOLS -> SymbolKeyboardLayout.getSymbolLayout(configContext, isUyghurLocale, keyboardState.selectedSymbolTab)
                                        KeyboardMode.NUMBERS -> UyghurKeyboardLayout.numbersLayout
                                        KeyboardMode.LETTERS, KeyboardMode.LETTERS_SHIFT, KeyboardMode.LETTERS_CAPS -> {
                                            // For Uyghur, LETTERS, SHIFT and CAPS all get the same
                                            // layout, chosen only by uyghurLayoutType. Any type
                                            // other than LAYOUT_26 falls through to the 32-key
                                            // layout.
                                            if (keyboardState.uyghurLayoutType == UyghurLayoutType.LAYOUT_26) {
                                                UyghurKeyboardLayout.get26KeyLayout()
                                            } else {
                                                UyghurKeyboardLayout.get32KeyLayout()
                                            }
                                        }
                                    }
                                }
                                KeyboardType.CHINESE -> {
                                    when (keyboardState.currentMode) {
                                        KeyboardMode.SYMBOLS -> SymbolKeyboardLayout.getSymbolLayout(configContext, isUyghurLocale, keyboardState.selectedSymbolTab)
                                        KeyboardMode.NUMBERS -> ChineseKeyboardLayout.numbersLayout
                                        KeyboardMode.LETTERS -> ChineseKeyboardLayout.lettersLayout
                                        // Shift and caps map to one layout, so this layout choice
                                        // does not tell them apart.
                                        KeyboardMode.LETTERS_SHIFT, KeyboardMode.LETTERS_CAPS -> ChineseKeyboardLayout.lettersShiftLayout
                                    }
                                }
                                KeyboardType.ENGLISH -> {
                                    when (keyboardState.currentMode) {
                                        KeyboardMode.SYMBOLS -> SymbolKeyboardLayout.getSymbolLayout(configContext, isUyghurLocale, keyboardState.selectedSymbolTab)
                                        KeyboardMode.NUMBERS -> EnglishKeyboardLayout.numbersLayout
                                        KeyboardMode.LETTERS -> EnglishKeyboardLayout.lettersLayout
                                        KeyboardMode.LETTERS_SHIFT, KeyboardMode.LETTERS_CAPS -> EnglishKeyboardLayout.lettersShiftLayout
                                    }
                                }
                            }

                            // 检查是否为中文手写模式
                            val isHandwritingMode = keyboardState.currentType == KeyboardType.CHINESE
                                    && keyboardState.chineseInputMode == ChineseInputMode.HANDWRITING
                                    && (keyboardState.currentMode == KeyboardMode.LETTERS || keyboardState.currentMode == KeyboardMode.LETTERS_SHIFT || keyboardState.currentMode == KeyboardMode.LETTERS_CAPS)
                                    && handwritingRecognizer != null

                            // Handwriting replaces the key rows only when the type is Chinese, the
                            // input mode is HANDWRITING, a letter mode is active, a recognizer is
                            // present and onHandwritingCandidatesReady is given. If any of these
                            // is missing, the computed Chinese letters layout is shown as ordinary
                            // key rows instead. Choosing the symbol keyboard sets currentMode to
                            // SYMBOLS, which makes this test fail on the next pass and shows the
                            // symbol rows. Recognized text is committed by wrapping it in
                            // Key(text) and passing it to onKeyPress.
                            if (isHandwritingMode && onHandwritingCandidatesReady != null) {
                                // 手写模式：显示手写画布
                                HandwritingLayout(
                                    isDarkMode = keyboardState.isDarkMode,
                                    recognizer = handwritingRecognizer,
                                    clearTrigger = handwritingClearTrigger,
                                    onCandidatesReady = { onHandwritingCandidatesReady(it) },
                                    onSwitchInputMode = { onChineseInputModeSelected?.invoke(ChineseInputMode.PINYIN) },
                                    onBackspaceKey = { onHandwritingBackspace?.invoke() },
                                    onCommitText = { text -> onKeyPress(Key(text)) },
                                    onSpaceKey = { onKeyPress(KeyboardLayout.getSpaceKey()) },
                                    onShowSymbolKeyboard = { keyboardState.currentMode = KeyboardMode.SYMBOLS },
                                    onOpenKeyboardSettings = { onOpenKeyboardSettings?.invoke() }
                                )
                            } else {
                                // The last two lambdas are how the preview bubble appears and
                                // disappears: the rows store the PressedKeyInfo on press and clear
                                // it with null on release.
                                KeyboardRows(
                                    keyboardLayout,
                                    keyboardState,
                                    colors,
                                    isUyghurLocale,
                                    spaceButtonOffset,
                                    onKeyPress,
                                    onKeyLongPress,
                                    onSpaceLongPress,
                                    onSpaceReleased,
                                    onSpaceSwipeUpState,
                                    onSpaceSwipe,
                                    { pressedKey = it },
                                    { pressedKey = null }
                                )
                            }
                        }
                    }
                } else {
                    // Emoji 键盘显示时不渲染普通按键内容
                }

                // Recording overlay - only visible in keyboard mode
                // Shows recording UI while recording is active
                // Hidden when tool panel, emoji keyboard, clipboard, or layout selectors are open
                if (showRecordingPopup && recordingLanguage != null
                    && !keyboardState.showToolPanel && !keyboardState.showEmojiKeyboard
                    && !keyboardState.showClipboard && !keyboardState.showUyghurLayoutSelector && !keyboardState.showChineseLayoutSelector) {
                    // The overlay is drawn in the main Box over the transparent keys,
                    // bottom-aligned with the fixed keys-area height. It shows only when
                    // recordingLanguage is non-null and no panel or selector flag is set.
                    RecordingLayout(
                        audioLevel = audioAmplitude,
                        languageText = recordingLanguage,
                        isDarkMode = keyboardState.isDarkMode,
                        isCancelZone = isSwipeUpToCancel,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(KeyboardLayoutConfig.getKeysAreaHeight())
                            .align(Alignment.BottomCenter)
                    )
                }
            }
        }

        // 高度调整覆盖层：调整键盘高度
        if (keyboardState.showKeyboardHeightAdjuster) {
            // The overlay is a sibling of the scaled Column, so it is not shrunk by heightScale,
            // and matchParentSize makes it cover both the chrome and the keys. Level changes,
            // reset and done are only reported; keyboardHeightLevel is not written here.
            KeyboardHeightAdjustOverlay(
                currentLevel = keyboardState.keyboardHeightLevel,
                onLevelChange = { onKeyboardHeightLevelChange?.invoke(it) },
                onReset = { onKeyboardHeightReset?.invoke() },
                onDone = { onKeyboardHeightAdjustDone?.invoke() },
                isDarkMode = keyboardState.isDarkMode,
                modifier = Modifier.matchParentSize()
            )
        }

        // Key press popup
        pressedKey?.let { keyInfo: PressedKeyInfo ->
            val density = LocalDensity.current
            // The bubble is twice the key width with a 64 dp floor, computed in dp and returned in
            // px. Worked example at density 2: a 30 px key is 15 dp, doubled to 30 dp, raised to
            // 64 dp, which gives 128 px.
            val popupWidth = with(density) {
                (keyInfo.buttonWidth.toDp() * 2f).coerceAtLeast(64.dp).toPx()
            }
            // The bubble and connection heights are dp constants converted to px so they can be
            // subtracted from the px offsets below.
            val popupHeight = with(density) { keyPopupBubbleBubbleHeight.toPx() }
            val popupConnectionHeight = with(density) { keyPopupBubbleConnectionHeight.toPx() }

            // Calculate where the popup should be placed so its connection strip bottom
            // aligns exactly with the top of the pressed key button.
            // keyInfo.offset.y is the top of the pressed button on screen.
            val screenX = (keyInfo.offset.x - popupWidth / 2f).toInt()
            // Horizontally the bubble is centred on keyInfo.offset.x, and vertically it ends where
            // the connection strip meets the key top. Example: offset (200, 500), width 128,
            // bubble 100 and strip 20 give x = 136 and y = 380, with toInt truncating any
            // fractions.
            val screenY = (keyInfo.offset.y - popupHeight - popupConnectionHeight).toInt()

            // 使用 Popup 渲染气泡，脱离父 Box 的 graphicsLayer，避免被整体性缩放
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(screenX, screenY)
            ) {
                // Popup 独立渲染不受缩放影响，固定使用与 1.0 倍数一致的高度与文字大小
                KeyButton(
                    key = keyInfo.key,
                    keyboardState = keyboardState,
                    modifier = Modifier
                        .width(with(density) { popupWidth.toDp() })
                        .height((42f * 1.08f).dp),
                    fixedTextSize = (keyInfo.buttonHeight * 0.42f * 1.08f).sp,
                    keySize = keyInfo.buttonHeight.dp
                )
            }
        }
    }
}
