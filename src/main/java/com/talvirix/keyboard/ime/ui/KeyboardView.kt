/*
 * Renders the keyboard as a Compose tree. A top strip holds a translation bar, a candidate bar or
 * the toolbar. An optional emoji area follows, then one main panel chosen from keyboardState
 * flags: the tool panel, the clipboard, a layout selector, the handwriting canvas or the key rows.
 * Recording, height-adjust and key-preview layers sit over it. KeyboardView reads keyboardState
 * and compositionState on each recomposition and sends user actions out through its callbacks; it
 * changes keyboardState itself only to close panels and, when no callback is given, to apply
 * layout or input-mode choices. Key rows go through KeyboardRows, which picks a split numeric
 * design or plain rows. Each key reports its press upward, with its offset made relative to the
 * scaled column, so KeyboardView can draw the popup bubble. The numeric symbol column is a native
 * ScrollView of TextViews that AndroidView builds once and rebinds on update.
 */
package com.talvirix.keyboard.ime.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Popup
import androidx.core.content.res.ResourcesCompat
import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.data.database.entity.ClipboardItemEntity
import com.talvirix.keyboard.ime.engine.CompositionState
import com.talvirix.keyboard.ime.engine.HandwritingRecognizer
import com.talvirix.keyboard.ime.layout.ChineseKeyboardLayout
import com.talvirix.keyboard.ime.layout.ChineseLayoutSelector
import com.talvirix.keyboard.ime.layout.EnglishKeyboardLayout
import com.talvirix.keyboard.ime.layout.HandwritingLayout
import com.talvirix.keyboard.ime.layout.NumericKeyboardLayout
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
import com.talvirix.keyboard.ime.translation.translationEditorDisplay

/**
 * Apart from pressedKey and spaceButtonOffset, every panel flag and mode comes from keyboardState.
 * Most callbacks are nullable, and a null one turns the matching tap into a no-op. The exceptions
 * are the Uyghur layout and Chinese input-mode choices: with no callback, those update
 * keyboardState directly.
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
    // The snapshot feeds the translation bar and the effect below, and candidateHostState feeds
    // the candidate bar. Both are rebuilt from compositionState, which may be null, on every
    // recomposition.
    val compositionSnapshot = CompositionDisplaySnapshot.from(compositionState)
    val candidateHostState = CandidateHostState.from(compositionState)
    // Keyed on the three values, so the host callback fires on first composition and again only
    // when one of them changes. A new onCompositionDisplayUpdate lambda on its own does not
    // relaunch the effect, which calls the lambda that was current when it was last launched.
    LaunchedEffect(
        compositionSnapshot.displayText,
        compositionSnapshot.rawInput,
        compositionSnapshot.isComposing
    ) {
        onCompositionDisplayUpdate?.invoke(
            compositionSnapshot.displayText,
            compositionSnapshot.rawInput,
            compositionSnapshot.isComposing
        )
    }

    // 键盘布局根据应用内语言切换器（LanguageManager）的设置确定
    val context = LocalContext.current
    val languageManager = LanguageManager.getInstance(context)
    // isUyghurLocale comes from the app language, not from keyboardState.currentType. Further down
    // it picks the symbol layout variant and reverses the tab order in SymbolTabStrip.
    val isUyghurLocale = languageManager.isUyghur()
    val isRtl = languageManager.isRTL()
    // 用于 stringResource() 查找的上下文：根据键盘配置的语言（而非系统语言）返回本地化字符串。
    val configContext = languageManager.applyLanguage(context)

    // Get colors based on dark mode
    val colors = KeyboardTheme.getColors(keyboardState.isDarkMode)

    // 仅底部刘海屏样式应用键盘高度缩放，悬浮模式保持原样
    val isFloatingMode = keyboardState.presentationMode == KeyboardPresentationMode.FLOATING
    // In floating mode the scale is fixed at 1, whatever keyboardHeightLevel holds. In docked mode
    // the level goes through levelToScale, and keyboardHeightScaleLayout clamps the result to
    // minScale..maxScale before sizing.
    val heightScale = if (isFloatingMode) {
        1f
    } else {
        KeyboardHeightConfig.levelToScale(keyboardState.keyboardHeightLevel)
    }

    // Read only in docked mode, where it becomes the surface's bottom padding below.
    val bottomSpacerHeight = KeyboardLayoutConfig.virtualNavigationBarBottomGap

    // Track pressed key for popup display
    var pressedKey by remember { mutableStateOf<PressedKeyInfo?>(null) }
    // This is set from the scaled column's onGloballyPositioned, so it holds that column's
    // position in the root, the same frame KeyButton measures its keys in. It starts at
    // Offset.Zero until the first layout pass.
    var spaceButtonOffset by remember { mutableStateOf(Offset.Zero) }

    // 悬浮模式无需底部间距与导航栏内边距
    val keyboardSurfaceModifier = modifier
        .fillMaxWidth()
        .wrapContentHeight()
        .background(colors.keyboardBackground)
        .then(
            if (!isFloatingMode) {
                // The background is applied before this padding and the inset padding, so both
                // gaps are painted with keyboardBackground and the keys sit above them.
                Modifier.padding(bottom = bottomSpacerHeight)
            } else {
                Modifier
            }
        )
        .then(
            if (isFloatingMode) {
                Modifier
            } else {
                Modifier.windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
            }
        )

    // Children are stacked in order: the scaled column first, then the height adjuster and the key
    // popup over it. Only the column carries the scale, so the adjuster covers the unscaled
    // surface.
    Box(modifier = keyboardSurfaceModifier) {
        // 仅底部刘海屏样式对整个键盘 UI 应用缩放；悬浮样式保持原样
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .keyboardHeightScaleLayout(heightScale)
                .graphicsLayer {
                    // The drawing shrinks from the bottom edge, and keyboardHeightScaleLayout
                    // shrinks the layout box the same way, so the visible keys fill the box and
                    // stay on its bottom. The box uses the clamped scale while this line uses
                    // heightScale itself; the two agree while heightScale lies within
                    // minScale..maxScale.
                    scaleY = heightScale
                    transformOrigin = TransformOrigin(0.5f, 1f)
                }
                .onGloballyPositioned { coords ->
                    spaceButtonOffset = coords.positionInRoot()
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The top strip is composed in every panel state. KeyboardTopChrome decides whether it
            // shows a translation bar, a candidate bar, the toolbar or nothing.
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
                // The close action hides the emoji keyboard through keyboardState.
                EmojiKeyboardView(
                    keyboardState,
                    { onEmojiSelected?.invoke(it) },
                    { onEmojiBackspace?.invoke() },
                    { onEmojiEnter?.invoke() },
                    { keyboardState.hideEmojiKeyboard() }
                )
            }

            // ========== 主键盘内容（条件切换 / 浮层覆盖） ==========
            Box(modifier = Modifier.fillMaxWidth()) {
                // The main area goes by priority: the tool panel first; then, only while the emoji
                // keyboard is hidden, the clipboard, the Uyghur selector, the Chinese selector and
                // finally the keys. If the tool panel and emoji flags are both set, both are
                // drawn: the emoji keyboard above and the tool panel here.
                if (keyboardState.showToolPanel) {
                    Box(modifier = Modifier.fillMaxWidth().background(colors.keyboardBackground)) {
                        ToolPanelLayout(
                            onItemClick = { onToolPanelItemClick?.invoke(it) },
                            context = configContext,
                            isDarkMode = keyboardState.isDarkMode,
                            presentationMode = keyboardState.presentationMode,
                            onDarkModeToggle = { onDarkModeToggle?.invoke(it) }
                        )
                    }
                } else if (!keyboardState.showEmojiKeyboard) {
                    // ========== 普通键盘内容（工具面板未打开、emoji 键盘未打开） ==========
                    if (keyboardState.showClipboard) {
                        Box(modifier = Modifier.fillMaxWidth().background(colors.keyboardBackground)) {
                            ClipboardView(
                                keyboardState,
                                { onClipboardItemClick?.invoke(it) },
                                { onClipboardTranslateClick?.invoke(it) },
                                { onClipboardDeleteAllClick?.invoke() },
                                { keyboardState.hideClipboard() }
                            )
                        }
                    } else if (keyboardState.showUyghurLayoutSelector) {
                        Box(modifier = Modifier.fillMaxWidth().background(colors.keyboardBackground)) {
                            // Picking a layout reports it to the host and then closes the
                            // selector. Going back only closes it. A supplied callback replaces
                            // the state update rather than adding to it. Only when none is given
                            // does the state change its own layout.
                            UyghurLayoutSelector(
                                currentLayout = keyboardState.uyghurLayoutType,
                                onLayoutSelected = { layoutType ->
                                    if (onUyghurLayoutSelected != null) {
                                        // With a host callback, picking LAYOUT_26 only calls that
                                        // callback. The keys switch to the 26-key layout only when
                                        // keyboardState.uyghurLayoutType changes, which this
                                        // branch leaves to the host; the selector still closes at
                                        // once.
                                        onUyghurLayoutSelected(layoutType)
                                    } else {
                                        keyboardState.updateUyghurLayout(layoutType)
                                    }
                                    keyboardState.hideUyghurLayoutSelector()
                                },
                                onBackClick = { keyboardState.hideUyghurLayoutSelector() },
                                isDarkMode = keyboardState.isDarkMode
                            )
                        }
                    } else if (keyboardState.showChineseLayoutSelector) {
                        Box(modifier = Modifier.fillMaxWidth().background(colors.keyboardBackground)) {
                            // Picking a mode reports it to the host and then closes the selector.
                            // Same rule as the layout choice: the callback, when present, fully
                            // takes over from the state update.
                            ChineseLayoutSelector(
                                currentMode = keyboardState.chineseInputMode,
                                onModeSelected = { mode ->
                                    if (onChineseInputModeSelected != null) {
                                        onChineseInputModeSelected(mode)
                                    } else {
                                        keyboardState.updateChineseInputMode(mode)
                                    }
                                    keyboardState.hideChineseLayoutSelector()
                                },
                                onBackClick = { keyboardState.hideChineseLayoutSelector() },
                                isDarkMode = keyboardState.isDarkMode
                            )
                        }
                    } else {
                        // Alpha 0 hides the key area during recording but keeps its measured size,
                        // so the keyboard height does not change while the recording overlay is
                        // shown.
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
                                // The when is used as an expression with no else branch, so it
                                // compiles only while every KeyboardType and KeyboardMode value is
                                // covered; a new type or mode needs a branch here. For example,
                                // CHINESE with LETTERS_CAPS gives lettersShiftLayout, the same as
                                // LETTERS_SHIFT.
                                KeyboardType.UYGHUR -> {
                                    when (keyboardState.currentMode) {
                                        // All three keyboard types share the symbol layouts. The
                                        // variant depends on the app-language flag isUyghurLocale
                                        // and on selectedSymbolTab, not on currentType.
                                        KeyboardMode.SYMBOLS -> SymbolKeyboardLayout.getSymbolLayout(configContext, isUyghurLocale, keyboardState.selectedSymbolTab)
                                        KeyboardMode.NUMBERS -> UyghurKeyboardLayout.getNumbersLayout()
                                        KeyboardMode.LETTERS, KeyboardMode.LETTERS_SHIFT, KeyboardMode.LETTERS_CAPS -> {
                                            // Any Uyghur layout type other than LAYOUT_26 gets the
                                            // 32-key layout, in plain, shift and caps modes alike.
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

                            // Handwriting needs five things: the Chinese type, the HANDWRITING
                            // input mode, a letter mode, a non-null recognizer and a non-null
                            // candidates callback. If either of the last two is null, the Chinese
                            // letters layout chosen above is drawn as keys. Symbols and Enter from
                            // the canvas go out through onKeyPress, as a Key.Character built with
                            // the text for both fields and as Key.Action.Enter.
                            if (isHandwritingMode && onHandwritingCandidatesReady != null) {
                                // 手写模式：显示手写画布
                                HandwritingLayout(
                                    isDarkMode = keyboardState.isDarkMode,
                                    recognizer = handwritingRecognizer,
                                    clearTrigger = handwritingClearTrigger,
                                    onCandidatesReady = { onHandwritingCandidatesReady(it) },
                                    onSwitchToPinyin = {
                                        if (onChineseInputModeSelected != null) {
                                            // Leaving handwriting follows the same rule as the
                                            // mode selector: the host callback, when given,
                                            // replaces the direct state update.
                                            onChineseInputModeSelected(ChineseInputMode.PINYIN)
                                        } else {
                                            keyboardState.updateChineseInputMode(ChineseInputMode.PINYIN)
                                        }
                                    },
                                    onBackspace = { onHandwritingBackspace?.invoke() },
                                    onSymbolInput = { text -> onKeyPress(Key.Character(text, text)) },
                                    onEnter = { onKeyPress(Key.Action.Enter) },
                                    // switchToSymbols also selects the symbol tab of the language.
                                    onSwitchToSymbols = { keyboardState.switchToSymbols() },
                                    onOpenKeyboardSettings = { onOpenKeyboardSettings?.invoke() }
                                )
                            } else {
                                // keyboardLayout is used only on this branch. The two popup
                                // lambdas write pressedKey, which recomposes KeyboardView so it
                                // draws or drops the popup bubble below.
                                KeyboardRows(
                                    keyboardLayout,
                                    keyboardState,
                                    colors,
                                    isUyghurLocale,
                                    spaceButtonOffset,
                                    onKeyPress,
                                    // A missing callback becomes one that does nothing, as the
                                    // rows take no nulls.
                                    onKeyLongPress ?: {},
                                    onSpaceLongPress ?: {},
                                    onSpaceReleased ?: {},
                                    onSpaceSwipeUpState ?: {},
                                    onSpaceSwipe ?: {},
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
                    // The overlay also needs a non-null recordingLanguage. If showRecordingPopup
                    // is true but the language is null, the keys are hidden by the alpha above and
                    // nothing is drawn in their place. The overlay is pinned to the Box bottom at
                    // keysAreaHeight, not at the measured height of the key area.
                    RecordingLayout(
                        amplitude = audioAmplitude,
                        language = recordingLanguage,
                        isDarkMode = keyboardState.isDarkMode,
                        isSwipeUpToCancel = isSwipeUpToCancel,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(KeyboardLayoutConfig.keysAreaHeight)
                            .align(Alignment.BottomCenter)
                    )
                }
            }
        }

        // 高度调整覆盖层：调整键盘高度
        if (keyboardState.showKeyboardHeightAdjuster) {
            // Drawn after the column with matchParentSize, so it covers the whole surface, padding
            // included, and is not scaled with the keys. All three actions only call out;
            // keyboardState is not changed here.
            KeyboardHeightAdjustOverlay(
                keyboardHeightLevel = keyboardState.keyboardHeightLevel,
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
            // Example at density 2: an 80 px key is 40 dp, doubled to 80 dp, which is above the 64
            // dp floor, so the bubble is 160 px wide. A 20 px key gives 20 dp, raised to 64 dp, or
            // 128 px.
            val popupWidth = with(density) {
                (keyInfo.buttonWidth.toDp() * 2f).coerceAtLeast(64.dp).toPx()
            }
            val popupHeight = with(density) { KeyPopupBubbleBubbleHeight.toPx() }
            val popupConnectionHeight = with(density) { KeyPopupBubbleConnectionHeight.toPx() }

            // Calculate where the popup should be placed so its connection strip bottom
            // aligns exactly with the top of the pressed key button.
            // keyInfo.offset.y is the top of the pressed button, relative to the keyboard column.
            val screenX = (keyInfo.offset.x - popupWidth / 2f).toInt()
            // The bubble is centred horizontally on keyInfo.offset.x and lifted by its body plus
            // its connection strip. With offset (200, 300), width 160 px and heights of 100 and 20
            // px, this gives screenX 120 and screenY 180. Near the left or top edge the results go
            // negative.
            val screenY = (keyInfo.offset.y - popupHeight - popupConnectionHeight).toInt()

            // 使用 Popup 渲染气泡，脱离父 Box 的 graphicsLayer，避免被整体性缩放
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(screenX, screenY)
            ) {
                // Popup 独立渲染不受缩放影响，固定使用与 1.0 倍数一致的高度与文字大小
                pressedKeyPopup(keyInfo, keyboardState)
            }
        }
    }
}

/**
 * Fills the bubble from the PressedKeyInfo snapshot and the current keyboardState. The font is
 * chosen from the state at the time the popup is drawn, not at the time of the press.
 */
@Composable
private fun pressedKeyPopup(info: PressedKeyInfo, state: KeyboardState) {
    KeyPopupBubble(
        displayText = info.displayText,
        offset = info.offset,
        buttonWidth = info.buttonWidth,
        buttonHeight = info.buttonHeight,
        keyboardFont = when {
            // Mode is checked before type. A Uyghur keyboard in NUMBERS mode therefore gets
            // alibabaHealthFontFamily, while in SYMBOLS mode every type gets ukijEkranFontFamily.
            state.currentMode == KeyboardMode.SYMBOLS -> ukijEkranFontFamily
            state.currentMode == KeyboardMode.NUMBERS -> alibabaHealthFontFamily
            state.currentType == KeyboardType.UYGHUR -> ukijEkranFontFamily
            else -> alibabaHealthFontFamily
        },
        isShiftActive = info.isShiftActive,
        shiftDisplay = info.shiftDisplay,
        longPressOutput = info.longPressOutput,
        isDarkMode = state.isDarkMode,
        // The Popup around it does the placing.
        positionInPopup = true
    )
}

/**
 * Draws the strip above the main panel: an optional translation bar, then either the candidate bar
 * or the toolbar, or neither. It reads composition only through the two snapshots passed in.
 */
@Composable
private fun KeyboardTopChrome(
    state: KeyboardState,
    compositionDisplay: CompositionDisplaySnapshot,
    candidateHostState: CandidateHostState,
    context: Context,
    colors: KeyboardColors,
    showRecordingPopup: Boolean,
    showTranslationLoading: Boolean,
    showCandidatePinyin: Boolean,
    onTranslationNativeEdit: (String, Int, Int, Long) -> Unit,
    onTranslationSelectionChange: (Int, Int, Long) -> Unit,
    onCameraClick: () -> Unit,
    onTranslationSubmit: () -> Unit,
    onTranslationClose: () -> Unit,
    onCollapseKeyboard: () -> Unit,
    onToolPanelClick: () -> Unit,
    onLayoutSelectorClick: () -> Unit,
    onEmojiClick: () -> Unit,
    onTranslateClick: () -> Unit,
    onLanguageSwitch: (KeyboardType) -> Unit,
    onCandidateClick: ((Int) -> Unit)?,
    onCandidateDismiss: (() -> Unit)?
) {
    // Translation bar: visible when translation mode is ON and current language is not English
    if (state.showTranslationBar && state.currentType != KeyboardType.ENGLISH) {
        // Only Chinese composition appears in the bar. With rawInput "ni" and an empty displayText
        // the result is "ni", or "ni " when hasTrailingSpace is set. Any other type, or no active
        // composition, gives an empty string.
        val displayText = if (state.currentType == KeyboardType.CHINESE && compositionDisplay.isComposing) {
            (compositionDisplay.displayText.ifEmpty { compositionDisplay.rawInput }).toString() +
                if (compositionDisplay.hasTrailingSpace) " " else ""
        } else {
            ""
        }
        val nativeComposition = displayText.isNotEmpty()
        val editorState = if (
            nativeComposition &&
            state.translationEditor.compositionRange == null
        ) {
            // When there is composing text but the editor has no composition range, an editor from
            // beginComposition() is built for this display. That value is passed only to
            // translationEditorDisplay, and this code does not store it back into state.
            state.translationEditor.beginComposition()
        } else {
            state.translationEditor
        }
        val translationEditorDisplayState = translationEditorDisplay(
            editor = editorState,
            compositionText = displayText
        )
        TranslationInputBar(
            display = translationEditorDisplayState,
            currentLanguage = state.currentType,
            onNativeEdit = onTranslationNativeEdit,
            onSelectionChange = onTranslationSelectionChange,
            onCameraClick = onCameraClick,
            onTranslateClick = onTranslationSubmit,
            onCloseClick = onTranslationClose,
            context = context,
            isDarkMode = state.isDarkMode,
            isLoading = showTranslationLoading,
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.keyboardBackground)
                .padding(horizontal = 8.dp, vertical = 6.dp)
        )
    }

    // Candidate bar or toolbar (hidden when emoji keyboard or clipboard is shown)
    val showCandidateBar = state.currentMode == KeyboardMode.LETTERS ||
        state.currentMode == KeyboardMode.LETTERS_SHIFT ||
        state.currentMode == KeyboardMode.LETTERS_CAPS ||
        (state.currentMode == KeyboardMode.NUMBERS && candidateHostState.hasCalculatorCandidates)
    // In NUMBERS mode the candidate bar can show only when hasCalculatorCandidates is set. In
    // SYMBOLS mode it never shows, and the toolbar takes the slot unless the emoji keyboard or
    // clipboard is open.
    val candidateBarState = candidateHostState.candidateBarState
    // A state with no candidates still counts while the Chinese dictionary is loading, so the bar
    // can appear before any candidate arrives.
    val shouldShowInlineCandidateBar =
        candidateBarState != null &&
        (
            candidateBarState.hasCandidates ||
                candidateBarState.isChineseDictLoading
        )
    // If any panel, the recording popup or the height adjuster is open, control falls to the else
    // branch. During recording, for example, the toolbar is drawn instead of the candidates.
    if (shouldShowInlineCandidateBar &&
        showCandidateBar &&
        !showRecordingPopup &&
        !state.showEmojiKeyboard &&
        !state.showClipboard &&
        !state.showToolPanel &&
        !state.showUyghurLayoutSelector &&
        !state.showChineseLayoutSelector &&
        !state.showKeyboardHeightAdjuster
    ) {
        // remember keyed on the callback keeps the same lambda instance across recompositions
        // until the host passes a different callback, so CandidateBar receives an unchanged
        // parameter.
        val handleCandidateClick: (Int) -> Unit = remember(onCandidateClick) {
            { index -> onCandidateClick?.invoke(index) }
        }
        val handleCandidateDismiss: () -> Unit = remember(onCandidateDismiss) {
            { onCandidateDismiss?.invoke() }
        }
        // The !! holds because shouldShowInlineCandidateBar already required a non-null
        // candidateBarState.
        CandidateBar(
            state = candidateBarState!!,
            keyboardType = state.currentType,
            isDarkMode = state.isDarkMode,
            onCandidateClick = handleCandidateClick,
            onDismissClick = handleCandidateDismiss,
            showCandidatePinyin = showCandidatePinyin
        )
    } else if (!state.showEmojiKeyboard && !state.showClipboard) {
        // With the emoji keyboard or clipboard open, neither bar is drawn, and the strip holds at
        // most the translation bar.
        Box(modifier = Modifier
            .fillMaxWidth()
            .background(colors.keyboardBackground)) {
            KeyboardToolbar(
                currentLanguage = state.currentType,
                onCollapseClick = onCollapseKeyboard,
                onToolPanelClick = onToolPanelClick,
                onLayoutSelectorClick = onLayoutSelectorClick,
                onEmojiClick = onEmojiClick,
                onTranslateClick = onTranslateClick,
                onLanguageClick = onLanguageSwitch,
                isTranslateBarVisible = state.showTranslationBar && state.currentType !=
                    KeyboardType.ENGLISH
            )
        }
    }
}

// Scales the measured height (clamped to the configured range) and keeps the content bottom-aligned.
private fun Modifier.keyboardHeightScaleLayout(scale: Float): Modifier =
    this.then(
        Modifier.layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            // The clamp bounds only the reported size. The content is measured first with the
            // incoming constraints, so it keeps its natural height and only the box around it
            // shrinks or grows.
            val clampedScale = scale.coerceIn(
                KeyboardHeightConfig.minScale,
                KeyboardHeightConfig.maxScale
            )
            // Example: content 300 px tall at scale 0.8 reports 240 px. coerceAtLeast(1) keeps
            // zero-height content, or a product that truncates to 0, from reporting a zero height.
            val scaledHeight = (placeable.height * clampedScale).toInt().coerceAtLeast(1)
            layout(placeable.width, scaledHeight) {
                // Placing at scaledHeight minus the content height lines the content bottom up
                // with the box bottom. For 300 px at 0.8, the content starts 60 px above the box,
                // and the bottom-anchored scaleY in KeyboardView draws it back inside.
                placeable.place(0, scaledHeight - placeable.height)
            }
        }
    )

/**
 * Uses FrameLayout params because this container becomes the ScrollView's child, and ScrollView is
 * a FrameLayout. Wrap-content height lets the column grow past the visible height so it can
 * scroll.
 */
private fun createNumericSymbolColumnContainer(context: Context): LinearLayout =
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
    }

/**
 * Builds both looks of a symbol. The normal one is passed a transparent colour, so only the
 * pressed state shows a fill.
 */
private fun createNativeRoundedDrawable(color: Int, cornerRadiusPx: Float): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        cornerRadius = cornerRadiusPx
    }

// The numbers layout gets the split numeric rows with the symbol column; every other layout is
// drawn row by row.
@Composable
private fun KeyboardRows(
    layout: KeyboardLayout,
    state: KeyboardState,
    colors: KeyboardColors,
    isUyghurAppLanguage: Boolean,
    containerOffset: Offset,
    onKeyPress: (Key) -> Unit,
    onKeyLongPress: (Key) -> Unit,
    onSpaceLongPress: () -> Unit,
    onSpaceReleased: (Boolean) -> Unit,
    onSpaceSwipeUpState: (Boolean) -> Unit,
    onSpaceSwipe: () -> Unit,
    onPopupShow: (PressedKeyInfo) -> Unit,
    onPopupHide: () -> Unit
) {
    // Branches on the layout's own mode, not on state.currentMode, so any layout whose mode is
    // NUMBERS gets the split numeric design.
    if (layout.mode == KeyboardMode.NUMBERS) {
        NumericKeyboardRows(
            layout, state, colors, containerOffset, onKeyPress, onKeyLongPress, onSpaceLongPress,
            onSpaceReleased, onSpaceSwipeUpState, onSpaceSwipe, onPopupShow, onPopupHide,
        )
    } else {
        StandardKeyboardRows(
            layout, state, colors, isUyghurAppLanguage, containerOffset, onKeyPress, onKeyLongPress,
            onSpaceLongPress, onSpaceReleased, onSpaceSwipeUpState, onSpaceSwipe, onPopupShow,
            onPopupHide,
        )
    }
}

@Composable
private fun StandardKeyboardRows(
    layout: KeyboardLayout,
    state: KeyboardState,
    colors: KeyboardColors,
    isUyghurAppLanguage: Boolean,
    containerOffset: Offset,
    onKeyPress: (Key) -> Unit,
    onKeyLongPress: (Key) -> Unit,
    onSpaceLongPress: () -> Unit,
    onSpaceReleased: (Boolean) -> Unit,
    onSpaceSwipeUpState: (Boolean) -> Unit,
    onSpaceSwipe: () -> Unit,
    onPopupShow: (PressedKeyInfo) -> Unit,
    onPopupHide: () -> Unit
) {
    // Example: on the Uyghur 26-key layout in plain LETTERS mode, the second row (index 1) gets no
    // side padding. Shifted modes, other layouts and every other row keep 2 dp.
    layout.rows.forEachIndexed { rowIndex, keyboardRow ->
        val rowPadding = if (
            state.currentType == KeyboardType.UYGHUR &&
            state.uyghurLayoutType == UyghurLayoutType.LAYOUT_26 &&
            state.currentMode == KeyboardMode.LETTERS &&
            rowIndex == 1
        ) 0.dp else 2.dp

        val keys = keyboardRow.keys
        // These are the positions of the SymbolTab keys. The strip spans from the first to the
        // last, so any other key lying between them is handed to SymbolTabStrip too.
        val symbolTabIndices = keys.mapIndexedNotNull { index, key ->
            if (key is Key.SymbolTab) index else null
        }
        // Example: keys [A, Tab, Tab, Tab, B] give the range 1..3. A is drawn with weights[0], the
        // strip covers indexes 1 to 3, and B uses weights[4]. A row with no tabs gets null and is
        // drawn key by key.
        val symbolTabRange = if (symbolTabIndices.isNotEmpty()) {
            symbolTabIndices.first()..symbolTabIndices.last()
        } else {
            null
        }

        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = rowPadding)) {
            if (symbolTabRange != null) {
                keys.subList(0, symbolTabRange.first).forEachIndexed { index, key ->
                    KeyboardRowKey(key, keyboardRow.weights.getOrElse(index) { 1f }, state, containerOffset, onKeyPress, onKeyLongPress, onSpaceLongPress, onSpaceReleased, onSpaceSwipeUpState, onSpaceSwipe, onPopupShow, onPopupHide)
                }
                // The strip's width weight is fixed at 3 inside SymbolTabStrip; the row weights at
                // the tab positions are not read.
                SymbolTabStrip(
                    keys,
                    symbolTabRange.first,
                    symbolTabRange.last,
                    colors,
                    isUyghurAppLanguage,
                    onKeyPress
                )
                // The index counts from the start of the sublist, so the weight lookup adds
                // symbolTabRange.last + 1 to get back to the row index. A missing weight falls
                // back to 1.
                keys.subList(symbolTabRange.last + 1, keys.size).forEachIndexed { index, key ->
                    KeyboardRowKey(key, keyboardRow.weights.getOrElse(symbolTabRange.last + 1 + index) { 1f }, state, containerOffset, onKeyPress, onKeyLongPress, onSpaceLongPress, onSpaceReleased, onSpaceSwipeUpState, onSpaceSwipe, onPopupShow, onPopupHide)
                }
            } else {
                keys.forEachIndexed { keyIndex, key ->
                    KeyboardRowKey(key, keyboardRow.weights.getOrElse(keyIndex) { 1f }, state, containerOffset, onKeyPress, onKeyLongPress, onSpaceLongPress, onSpaceReleased, onSpaceSwipeUpState, onSpaceSwipe, onPopupShow, onPopupHide)
                }
            }
        }
    }
}

@Composable
private fun RowScope.KeyboardRowKey(
    key: Key,
    keyWeight: Float,
    state: KeyboardState,
    containerOffset: Offset,
    onKeyPress: (Key) -> Unit,
    onKeyLongPress: (Key) -> Unit,
    onSpaceLongPress: () -> Unit,
    onSpaceReleased: (Boolean) -> Unit,
    onSpaceSwipeUpState: (Boolean) -> Unit,
    onSpaceSwipe: () -> Unit,
    onPopupShow: (PressedKeyInfo) -> Unit,
    onPopupHide: () -> Unit
) {
    // An empty key keeps its weighted share of the row width but draws nothing and takes no
    // touches.
    if (key is Key.Empty) {
        Spacer(modifier = Modifier.weight(keyWeight))
    } else {
        val unit = state.currentType
        // Shift state, type and mode are read from keyboardState here and passed to KeyButton as
        // plain values, alongside the state object itself.
        val isShiftActiveForRendering = state.isShiftActive()
        // Translate the pressed key's offset into coordinates relative to the keyboard container
        val localOnPopupShow = remember(onPopupShow, containerOffset) {
            { info: PressedKeyInfo ->
                val localOffset = Offset(info.offset.x - containerOffset.x, info.offset.y - containerOffset.y)
                // Subtracts the column's root position, so the popup offset is in the column's
                // frame. A key reported at (120, 900) in a column at (0, 600) becomes (120, 300).
                // The wrapper is rebuilt only when onPopupShow or containerOffset changes.
                onPopupShow(info.copy(offset = localOffset))
            }
        }
        KeyButton(
            key = key,
            currentKeyboardType = unit,
            keyboardState = state,
            weight = keyWeight,
            isShiftActive = isShiftActiveForRendering,
            onKeyPress = onKeyPress,
            onKeyLongPress = onKeyLongPress,
            onSpaceLongPress = onSpaceLongPress,
            onSpaceReleased = onSpaceReleased,
            onSpaceSwipeUpState = onSpaceSwipeUpState,
            onSpaceSwipe = onSpaceSwipe,
            onPopupShow = localOnPopupShow,
            onPopupHide = onPopupHide,
            currentMode = state.currentMode
        )
    }
}

// Lays out the numeric keyboard: a left column with a scroll view of symbols next to the first
// three key rows, and the fourth row (if any) spanning the full width below them.
@Composable
private fun NumericKeyboardRows(
    layout: KeyboardLayout,
    keyboardState: KeyboardState,
    colors: KeyboardColors,
    containerOffset: Offset,
    onKeyPress: (Key) -> Unit,
    onKeyLongPress: (Key) -> Unit,
    onSpaceLongPress: () -> Unit,
    onSpaceReleased: (Boolean) -> Unit,
    onSpaceSwipeUpState: (Boolean) -> Unit,
    onSpaceSwipe: () -> Unit,
    onPopupShow: (PressedKeyInfo) -> Unit,
    onPopupHide: () -> Unit,
) {
    val rows = layout.rows
    // This Row holds the symbol column and the first three key rows. rows[3], if present, follows
    // below at full width, and any rows after index 3 are not drawn by this function.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp)) {
        val symbols = NumericKeyboardLayout.leftColumnSymbols
        // Each key row is 56 dp, so the symbol column is 168 dp tall. Weights 1 and 4 give the
        // column one fifth of the width and the keys four fifths.
        val rowHeight = 48.dp + 8.dp
        // The symbol column spans the height of the three key rows beside it.
        val columnHeight = rowHeight * 3
        val density = LocalDensity.current
        // The pixel sizes are computed in composition because the native views below take plain
        // ints and floats. halfGapPx becomes each symbol's top and bottom margin, which puts 8 dp
        // between neighbours, and gapPx pads the ScrollView by 8 dp on every side.
        val rowHeightPx = with(density) { rowHeight.roundToPx() }
        val gapPx = with(density) { 8.dp.roundToPx() }
        val halfGapPx = with(density) { 4.dp.roundToPx() }
        val cornerRadiusPx = with(density) { 5.dp.toPx() }
        val dividerPx = with(density) { 0.5.dp.toPx() }
        val textColor = colors.keyTextColor.toArgb()
        // The pressed fill is the pressed action-key colour made faint: 18% alpha in dark mode,
        // 12% in light. It is converted to ARGB for the native drawable.
        val pressedColor = colors.actionKeyBackgroundPressed
            .copy(alpha = if (keyboardState.isDarkMode) 0.18f else 0.12f)
            .toArgb()
        // factory runs once per view and binds the symbols. AndroidView also invokes update after
        // factory and on recomposition, and that pass rebinds with the current colours and
        // onKeyPress, reusing the TextViews while their count matches. dividerPx arrives in
        // bindNumericSymbolColumn as pressedTranslationYPx, so a pressed symbol moves down by half
        // a dp.
        AndroidView(
            factory = { context ->
                newRowsScrollView(
                    gapPx, symbols, textColor, pressedColor, rowHeightPx, halfGapPx,
                    cornerRadiusPx, dividerPx, onKeyPress, context,
                )
            },
            modifier = Modifier
                .weight(1f)
                .height(columnHeight)
                .padding(horizontal = 2.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(colors.actionKeyBackground),
            update = { scrollView ->
                updateRowsScrollView(
                    gapPx, symbols, textColor, pressedColor, rowHeightPx, halfGapPx,
                    cornerRadiusPx, dividerPx, onKeyPress, scrollView,
                )
            },
        )
        // Only the first three rows sit beside the symbol column. With fewer rows, the lower part
        // of this column is left empty while the symbol column keeps its 168 dp height.
        Column(modifier = Modifier.weight(4f)) {
            rows.take(3).forEach { row ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    row.keys.forEachIndexed { index, key ->
                        KeyboardRowKey(
                            key,
                            row.weights.getOrNull(index) ?: 1f,
                            keyboardState,
                            containerOffset,
                            onKeyPress,
                            onKeyLongPress,
                            onSpaceLongPress,
                            onSpaceReleased,
                            onSpaceSwipeUpState,
                            onSpaceSwipe,
                            onPopupShow,
                            onPopupHide,
                        )
                    }
                }
            }
        }
    }
    // The fourth row spans the full width, including the space under the symbol column, with the
    // same 2 dp side padding as the Row above.
    if (rows.size > 3) {
        val row = rows[3]
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp)) {
            row.keys.forEachIndexed { index, key ->
                KeyboardRowKey(
                    key,
                    row.weights.getOrNull(index) ?: 1f,
                    keyboardState,
                    containerOffset,
                    onKeyPress,
                    onKeyLongPress,
                    onSpaceLongPress,
                    onSpaceReleased,
                    onSpaceSwipeUpState,
                    onSpaceSwipe,
                    onPopupShow,
                    onPopupHide,
                )
            }
        }
    }
}

// Builds the scrolling symbol column once: a vertical container inside a ScrollView, padded by
// the row gap, then binds the symbols into it.
private fun newRowsScrollView(
    gapPx: Int,
    symbols: List<Key.Character>,
    textColor: Int,
    pressedColor: Int,
    rowHeightPx: Int,
    halfGapPx: Int,
    cornerRadiusPx: Float,
    dividerPx: Float,
    onKeyPress: (Key) -> Unit,
    context: Context,
): ScrollView =
    ScrollView(context).apply {
        // The scroll bar and the overscroll effect are switched off; scrolling itself still works.
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        setPadding(gapPx, gapPx, gapPx, gapPx)
        // The container must stay child 0, because updateRowsScrollView casts getChildAt(0) to
        // LinearLayout.
        addView(createNumericSymbolColumnContainer(context))
        // Binding right after adding the container means a new view already holds its symbol
        // TextViews; the later update pass then finds the count matching and rebinds them in
        // place.
        updateRowsScrollView(
            gapPx, symbols, textColor, pressedColor, rowHeightPx, halfGapPx,
            cornerRadiusPx, dividerPx, onKeyPress, this,
        )
    }

// Rebinds the existing column with the current colours, sizes and onKeyPress; the symbol views
// are reused when their count still matches.
private fun updateRowsScrollView(
    gapPx: Int,
    symbols: List<Key.Character>,
    textColor: Int,
    pressedColor: Int,
    rowHeightPx: Int,
    halfGapPx: Int,
    cornerRadiusPx: Float,
    dividerPx: Float,
    onKeyPress: (Key) -> Unit,
    scrollView: ScrollView,
) {
    // Padding is set again on every update, so a change in the density-derived gapPx reaches the
    // existing view.
    scrollView.setPadding(gapPx, gapPx, gapPx, gapPx)
    bindNumericSymbolColumn(
        scrollView.getChildAt(0) as LinearLayout,
        symbols, textColor, pressedColor, rowHeightPx, halfGapPx, cornerRadiusPx, dividerPx, onKeyPress,
    )
}

/**
 * Pressed look: the pressed background, a downward shift by pressedTranslationYPx and 94% alpha.
 * The released look restores the normal background, no shift and full alpha.
 */
private fun applyNativePressedState(
    textView: TextView,
    isPressed: Boolean,
    normalBackground: Drawable,
    pressedBackground: Drawable,
    pressedTranslationYPx: Float,
) {
    textView.isPressed = isPressed
    textView.background = if (isPressed) pressedBackground else normalBackground
    textView.translationY = if (isPressed) pressedTranslationYPx else 0f
    textView.alpha = if (isPressed) 0.94f else 1f
}

private fun bindNumericSymbolColumn(
    container: LinearLayout,
    leftSymbols: List<Key.Character>,
    textColor: Int,
    pressedBackgroundColor: Int,
    rowHeightPx: Int,
    itemVerticalMarginPx: Int,
    cornerRadiusPx: Float,
    pressedTranslationYPx: Float,
    onKeyPress: (Key) -> Unit,
) {
    // The typeface is loaded on every bind and applied to each symbol view.
    val symbolFont = ResourcesCompat.getFont(container.context, R.font.alibaba_health)
    // Existing children are reused only if there is one TextView per symbol.
    val needsRebuild =
        container.childCount != leftSymbols.size ||
            (0 until container.childCount).any { index -> container.getChildAt(index) !is TextView }

    // Example: 12 symbols over 12 TextViews are rebound in place. 13 symbols, or any child that is
    // not a TextView, clear the container and create every view anew, with centred 18 sp text and
    // the row height and margins.
    if (needsRebuild) {
        container.removeAllViews()
        repeat(leftSymbols.size) {
            val textView =
                TextView(container.context).apply {
                    gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                }
            container.addView(
                textView,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    rowHeightPx,
                ).apply {
                    setMargins(0, itemVerticalMarginPx, 0, itemVerticalMarginPx)
                },
            )
        }
    }

    // Every bind sets all view properties again and replaces both listeners, so the closures
    // capture the latest key and onKeyPress. New drawables are created on each bind.
    leftSymbols.forEachIndexed { index, key ->
        val textView = container.getChildAt(index) as TextView
        val normalBackground = createNativeRoundedDrawable(Color.TRANSPARENT, cornerRadiusPx)
        val pressedBackground = createNativeRoundedDrawable(pressedBackgroundColor, cornerRadiusPx)
        textView.text = key.display
        textView.contentDescription = key.display
        textView.setTextColor(textColor)
        textView.typeface = symbolFont
        textView.includeFontPadding = false
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER

        // The touch listener below returns true for DOWN, MOVE, CANCEL and UP, so the view's own
        // touch handling does not run; this click listener fires only through performClick on
        // ACTION_UP.
        textView.setOnClickListener { onKeyPress(key) }
        // Pressed state is tracked by hand; releasing inside the view's bounds triggers the click.
        textView.setOnTouchListener { view, event ->
            val inside =
                event.x in 0f..view.width.toFloat() &&
                    event.y in 0f..view.height.toFloat()
            // inside is tested in the view's own coordinates, from 0 to its width and height. Any
            // other action returns false and is left unhandled.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    applyNativePressedState(
                        textView = textView,
                        isPressed = true,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                        pressedTranslationYPx = pressedTranslationYPx,
                    )
                    true
                }
                // Sliding off the view turns the pressed look off, and sliding back on turns it on
                // again, without sending a key.
                MotionEvent.ACTION_MOVE -> {
                    applyNativePressedState(
                        textView = textView,
                        isPressed = inside,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                        pressedTranslationYPx = pressedTranslationYPx,
                    )
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    applyNativePressedState(
                        textView = textView,
                        isPressed = false,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                        pressedTranslationYPx = pressedTranslationYPx,
                    )
                    true
                }
                // A release outside the bounds only clears the pressed look. A release inside
                // calls performClick, which runs the click listener and sends the key once.
                MotionEvent.ACTION_UP -> {
                    applyNativePressedState(
                        textView = textView,
                        isPressed = false,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                        pressedTranslationYPx = pressedTranslationYPx,
                    )
                    if (inside) {
                        view.performClick()
                    }
                    true
                }
                else -> false
            }
        }

        // Resets the look on every bind, so a view that was reused while pressed is shown
        // released, with the new drawables.
        applyNativePressedState(
            textView = textView,
            isPressed = false,
            normalBackground = normalBackground,
            pressedBackground = pressedBackground,
            pressedTranslationYPx = pressedTranslationYPx,
        )
        // A reused view keeps its params when the height and both margins already match; otherwise
        // new params are set, which requests a new layout. Views created above already match and
        // are left as they are.
        val layoutParams = textView.layoutParams as? LinearLayout.LayoutParams
        if (
            layoutParams == null ||
            layoutParams.height != rowHeightPx ||
            layoutParams.topMargin != itemVerticalMarginPx ||
            layoutParams.bottomMargin != itemVerticalMarginPx
        ) {
            textView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeightPx,
            ).apply {
                setMargins(0, itemVerticalMarginPx, 0, itemVerticalMarginPx)
            }
        }
    }
}

/**
 * Part of the keyboard view: the strip of symbol tabs. It lays out the tabs
 * from tabStartIndex to tabEndIndex (inclusive), reversed when the app language
 * is Uyghur, and reports taps on each tab.
 */
@Composable
private fun RowScope.SymbolTabStrip(
    rowKeys: List<Key>,
    tabStartIndex: Int,
    tabEndIndex: Int,
    colors: KeyboardColors,
    isUyghurAppLanguage: Boolean,
    onKeyPress: (Key) -> Unit
) {
    // The strip has a fixed 48 dp height and weight 3 in the row, whatever the number of tabs. The
    // container, not each tab, carries the border and the rounded clip.
    Box(
        modifier = Modifier
            .weight(3f)
            .padding(horizontal = 3.dp, vertical = 4.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(colors.symbolTabContainerBg)
            .border(1.dp, colors.symbolTabContainerBorder, RoundedCornerShape(5.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // Reversing flips only the visual order. Each slot still reports its own key, so which tab
        // is selected does not depend on the order.
        val tabs = rowKeys.subList(tabStartIndex, tabEndIndex + 1).let { if (isUyghurAppLanguage) it.reversed() else it }

        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every entry takes an equal weighted slot. A key in the range that is not a SymbolTab
            // leaves an empty slot of the same width, with no text and no tap handling.
            tabs.forEach { tabKey ->
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // Underline indicator under the selected tab (no background fill)
                    // Border is on the container, not individual tabs
                    if (tabKey is Key.SymbolTab) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .pointerInput(tabKey) {
                                    // pointerInput keyed on tabKey restarts the tap detector when
                                    // the key value changes, so a tap sends the tab key from the
                                    // current composition rather than one captured earlier.
                                    detectTapGestures(onTap = { onKeyPress(tabKey) })
                                },
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = tabKey.displayText,
                                modifier = Modifier.padding(bottom = 4.dp),
                                color = if (tabKey.isSelected) {
                                    colors.symbolTabSelectedColor
                                } else {
                                    colors.symbolTabUnselectedColor
                                },
                                fontSize = 14.sp,
                                fontWeight = if (tabKey.isSelected) FontWeight.Medium else FontWeight.Normal,
                                fontFamily = ukijEkranFontFamily
                            )
                            // The selected tab also gets Medium weight and a 24 by 2 dp underline
                            // below its text. Unselected tabs have no underline, so in the centred
                            // column a selected label sits slightly higher than an unselected one.
                            if (tabKey.isSelected) {
                                Box(
                                    modifier = Modifier
                                        .width(24.dp)
                                        .height(2.dp)
                                        .background(
                                            colors.symbolTabSelectedColor,
                                            RoundedCornerShape(1.dp)
                                        )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
