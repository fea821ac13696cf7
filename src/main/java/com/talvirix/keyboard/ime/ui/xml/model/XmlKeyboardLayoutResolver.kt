/*
 * Turns keyboard state into view-ready specs for an XML-based keyboard view. It picks a
 * KeyboardLayout from the keyboard type and mode, then maps each Key to an XmlKeyRenderSpec with
 * its weight, label, icon, font, action and selected flag. It also builds candidate specs with
 * their font and cloud-badge placement, and decides when the candidate bar and toolbar show and
 * when the candidate viewport realigns. The object holds no state, so every result depends only on
 * the arguments. Symbol layouts need a Context, so callers must pass one whenever the current mode
 * can be SYMBOLS.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo

import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.engine.CandidateItem
import com.talvirix.keyboard.ime.engine.CandidateSource
import com.talvirix.keyboard.ime.layout.ChineseKeyboardLayout
import com.talvirix.keyboard.ime.layout.EnglishKeyboardLayout
import com.talvirix.keyboard.ime.layout.NumericKeyboardLayout
import com.talvirix.keyboard.ime.layout.SymbolKeyboardLayout
import com.talvirix.keyboard.ime.layout.UyghurKeyboardLayout
import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyboardLayout
import com.talvirix.keyboard.ime.model.KeyboardMode
import com.talvirix.keyboard.ime.model.KeyboardType
import com.talvirix.keyboard.ime.model.UyghurLayoutType
import com.talvirix.keyboard.ime.state.KeyboardState
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState

object XmlKeyboardLayoutResolver {
    /**
     * Reads the type, mode, shift state, IME action and Uyghur word-start flag from the state and
     * hands them with the resolved layout to the internal overload, so both overloads render a row
     * the same way.
     */
    fun resolveRows(
        state: KeyboardState,
        isUyghurAppLanguage: Boolean,
        context: Context? = null
    ): List<XmlKeyRowRenderSpec> {
        // Throws IllegalStateException through requireContext when the mode is SYMBOLS and context
        // is null; the other modes ignore context.
        val layout = resolveLayout(state = state, isUyghurAppLanguage = isUyghurAppLanguage, context = context)
        return resolveRows(
            layout = layout,
            keyboardType = state.currentType,
            mode = state.currentMode,
            shiftActive = state.isShiftActive(),
            imeAction = state.getImeAction(),
            uyghurWordStart = state.uyghurWordStart
        )
    }

    /**
     * Callers that pass only a mode get shiftActive derived from it, true for LETTERS_SHIFT and
     * LETTERS_CAPS. IME action and word start default to DONE and false.
     */
    internal fun resolveRows(
        layout: KeyboardLayout,
        keyboardType: KeyboardType,
        mode: KeyboardMode,
        shiftActive: Boolean = mode == KeyboardMode.LETTERS_SHIFT || mode == KeyboardMode.LETTERS_CAPS,
        imeAction: Int = EditorInfo.IME_ACTION_DONE,
        uyghurWordStart: Boolean = false
    ): List<XmlKeyRowRenderSpec> {
        // Row weights run parallel to row keys by index, and a key with no matching weight gets
        // 1f. For example, three keys with weights [1, 2] render with weights 1f, 2f and 1f.
        return layout.rows.map { row ->
            XmlKeyRowRenderSpec(
                keys = row.keys.mapIndexed { index, key ->
                    val weight = row.weights.getOrNull(index)?.toFloat() ?: 1f
                    toRenderSpec(
                        key = key,
                        keyboardType = keyboardType,
                        mode = mode,
                        weight = weight,
                        shiftActive = shiftActive,
                        imeAction = imeAction,
                        uyghurWordStart = uyghurWordStart
                    )
                }
            )
        }
    }

    /**
     * Maps candidates one to one in their given order, so an empty input gives an empty list.
     */
    fun resolveCandidates(
        keyboardType: KeyboardType,
        showCandidatePinyin: Boolean,
        candidates: List<CandidateItem>
    ): List<XmlCandidateRenderSpec> {
        // One font covers the whole list. Chinese uses the pinyin font only when pinyin display is
        // on, and otherwise falls through to the default font like English.
        val fontResId = when {
            keyboardType == KeyboardType.CHINESE && showCandidatePinyin -> R.font.toneoz_pinyin_wenkai_large
            keyboardType == KeyboardType.UYGHUR -> R.font.ukijekran
            else -> R.font.alibaba_health
        }
        // originalIndex keeps the position in the input list, and only index 0 is marked primary.
        return candidates.mapIndexed { index, candidate ->
            val shouldDisplayCloudCandidateBadge =
                candidate.source == CandidateSource.CLOUD_USER_WORD ||
                candidate.source == CandidateSource.IME_HOT_WORD
            // Only cloud user words and IME hot words get a badge. Uyghur places it at the top
            // start and other types at the top end; the gravity built from these uses relative
            // START and END, so the side follows the view's layout direction.
            val cloudCandidateBadgeCorner = when {
                !shouldDisplayCloudCandidateBadge -> XmlCandidateCloudBadgeCorner.NONE
                keyboardType == KeyboardType.UYGHUR -> XmlCandidateCloudBadgeCorner.TOP_START
                else -> XmlCandidateCloudBadgeCorner.TOP_END
            }
            XmlCandidateRenderSpec(
                originalIndex = index,
                text = candidate.text,
                fontResId = fontResId,
                isPrimary = index == 0,
                source = candidate.source,
                showsCloudBadge = shouldDisplayCloudCandidateBadge,
                cloudBadgeCorner = cloudCandidateBadgeCorner,
                cloudBadgeGravity = cloudCandidateBadgeCorner.toGravity()
            )
        }
    }

    /**
     * The bar shows only if there are candidates or the Chinese dictionary is loading, the mode is
     * a letter mode or NUMBERS with at least one calculator candidate, and no recording popup or
     * overlay panel is open. For example, NUMBERS with only dictionary candidates hides the bar,
     * and SYMBOLS always hides it.
     */
    fun shouldShowCandidateBar(
        state: ImeKeyboardRenderState
    ): Boolean {
        val keyboardState = state.keyboardState
        // A single calculator-sourced candidate is enough to allow the bar in NUMBERS mode.
        val calculatorCandidates = state.candidates.any {
            it.source == CandidateSource.CALCULATOR
        }
        return (state.candidates.isNotEmpty() || state.isChineseDictLoading) &&
            (
                isLetterMode(keyboardState.currentMode) ||
                    (keyboardState.currentMode == KeyboardMode.NUMBERS && calculatorCandidates)
                ) &&
            !state.showRecordingPopup &&
            !keyboardState.showEmojiKeyboard &&
            !keyboardState.showClipboard &&
            !keyboardState.showToolPanel &&
            !keyboardState.showUyghurLayoutSelector &&
            !keyboardState.showChineseLayoutSelector &&
            !keyboardState.showKeyboardHeightAdjuster
    }

    fun shouldReserveToolbarSpace(state: ImeKeyboardRenderState): Boolean {
        return false
    }

    /**
     * The toolbar and candidate bar never show together. The toolbar also hides for the emoji and
     * clipboard panels, but not for the tool panel or the selectors, because those only hide the
     * candidate bar.
     */
    fun shouldShowToolbar(state: ImeKeyboardRenderState): Boolean {
        return !shouldShowCandidateBar(state) &&
            !state.keyboardState.showEmojiKeyboard &&
            !state.keyboardState.showClipboard
    }

    /**
     * Returns an empty string for every non-Chinese type. Otherwise it prefers displayText, falls
     * back to rawInput when that is empty, and turns spaces into apostrophes, so "ni hao" becomes
     * "ni'hao".
     */
    fun resolveCandidatePinyinText(
        state: ImeKeyboardRenderState
    ): String {
        if (state.keyboardState.currentType != KeyboardType.CHINESE) return ""
        return state.displayText.ifEmpty { state.rawInput }.replace(" ", "'")
    }

    fun resolveKeyboardChromeLayoutDirection(
        isUyghurAppLanguage: Boolean
    ): Int {
        return View.LAYOUT_DIRECTION_LTR
    }

    /**
     * The inset is taken off both sides and the result is floored at zero. Root 0, fallback 300
     * and inset 20 give 260, while root 300 and inset 200 give 0 rather than -100.
     */
    fun resolveCandidatePinyinMaxWidth(
        rootWidthPx: Int,
        horizontalInsetPx: Int,
        fallbackWidthPx: Int = 0
    ): Int {
        val width = if (rootWidthPx > 0) rootWidthPx else fallbackWidthPx
        return (width - horizontalInsetPx * 2).coerceAtLeast(0)
    }

    /**
     * Bundles the align decision with a scroll direction. Uyghur scrolls toward the right and
     * other types toward the left, whether or not alignment is requested.
     */
    fun resolveCandidateViewportAlignmentRequest(
        shouldShow: Boolean,
        wasShowing: Boolean,
        directionChanged: Boolean,
        contentChanged: Boolean,
        inputChanged: Boolean,
        isUyghur: Boolean
    ): XmlCandidateViewportAlignmentRequest {
        return XmlCandidateViewportAlignmentRequest(
            shouldAlign = shouldAlignCandidateViewport(
                shouldShow = shouldShow,
                wasShowing = wasShowing,
                directionChanged = directionChanged,
                contentChanged = contentChanged,
                inputChanged = inputChanged,
                isUyghur = isUyghur
            ),
            // Focus direction the candidate viewport scrolls towards.
            focusDirection = if (isUyghur) View.FOCUS_RIGHT
            else View.FOCUS_LEFT
        )
    }

    /**
     * Uyghur keys the viewport on the displayed text, falling back to the raw input when it is
     * empty. Other types always use the raw input.
     */
    fun resolveCandidateViewportInput(
        isUyghur: Boolean,
        rawInput: String,
        displayText: String
    ): String {
        return if (isUyghur) displayText.ifEmpty { rawInput } else rawInput
    }

    /**
     * Nothing aligns while the bar is hidden. Once shown, it realigns on first appearance, on a
     * direction change or on an input change, and a content-only change counts only for Uyghur.
     * For example, an already showing Chinese bar whose candidates alone changed returns false.
     */
    fun shouldAlignCandidateViewport(
        shouldShow: Boolean,
        wasShowing: Boolean,
        directionChanged: Boolean,
        contentChanged: Boolean,
        inputChanged: Boolean = false,
        isUyghur: Boolean = false
    ): Boolean {
        return shouldShow && (
            !wasShowing ||
                directionChanged ||
                inputChanged ||
                (isUyghur && contentChanged)
            )
    }

    /**
     * The side column exists only in NUMBERS mode; other modes get an empty list. Each symbol gets
     * weight 1f with shift off and the default IME action, so it renders the same as an unshifted
     * key.
     */
    fun resolveNumericLeftColumn(
        keyboardType: KeyboardType,
        mode: KeyboardMode
    ): List<XmlKeyRenderSpec> {
        if (mode != KeyboardMode.NUMBERS) return emptyList()
        return NumericKeyboardLayout.leftColumnSymbols.map { symbol ->
            toRenderSpec(
                key = symbol,
                keyboardType = keyboardType,
                mode = mode,
                weight = 1f,
                shiftActive = false
            )
        }
    }

    /**
     * The nested when covers every type and mode pair, and SYMBOLS resolves through the same
     * symbol layout for all three types using the selected tab. Uyghur ignores shift when picking
     * a layout: LAYOUT_26 gives the 26-key grid, and any other layout type gives the 32-key grid.
     */
    private fun resolveLayout(
        state: KeyboardState,
        isUyghurAppLanguage: Boolean,
        context: Context?
    ): KeyboardLayout {
        return when (state.currentType) {
            KeyboardType.ENGLISH -> when (state.currentMode) {
                KeyboardMode.LETTERS -> EnglishKeyboardLayout.lettersLayout
                KeyboardMode.LETTERS_SHIFT,
                KeyboardMode.LETTERS_CAPS -> EnglishKeyboardLayout.lettersShiftLayout
                KeyboardMode.NUMBERS -> EnglishKeyboardLayout.numbersLayout
                KeyboardMode.SYMBOLS -> SymbolKeyboardLayout.getSymbolLayout(
                    context = requireContext(context),
                    isUyghurAppLanguage = isUyghurAppLanguage,
                    selectedTabIndex = state.selectedSymbolTab
                )
            }
            KeyboardType.CHINESE -> when (state.currentMode) {
                KeyboardMode.LETTERS -> ChineseKeyboardLayout.lettersLayout
                KeyboardMode.LETTERS_SHIFT,
                KeyboardMode.LETTERS_CAPS -> ChineseKeyboardLayout.lettersShiftLayout
                KeyboardMode.NUMBERS -> ChineseKeyboardLayout.numbersLayout
                KeyboardMode.SYMBOLS -> SymbolKeyboardLayout.getSymbolLayout(
                    context = requireContext(context),
                    isUyghurAppLanguage = isUyghurAppLanguage,
                    selectedTabIndex = state.selectedSymbolTab
                )
            }
            KeyboardType.UYGHUR -> when (state.currentMode) {
                KeyboardMode.LETTERS,
                KeyboardMode.LETTERS_SHIFT,
                KeyboardMode.LETTERS_CAPS -> {
                    if (state.uyghurLayoutType == UyghurLayoutType.LAYOUT_26) {
                        UyghurKeyboardLayout.get26KeyLayout()
                    } else {
                        UyghurKeyboardLayout.get32KeyLayout()
                    }
                }
                KeyboardMode.NUMBERS -> UyghurKeyboardLayout.getNumbersLayout()
                KeyboardMode.SYMBOLS -> SymbolKeyboardLayout.getSymbolLayout(
                    context = requireContext(context),
                    isUyghurAppLanguage = isUyghurAppLanguage,
                    selectedTabIndex = state.selectedSymbolTab
                )
            }
        }
    }

    /**
     * Turns a missing context into an IllegalStateException with a message naming symbol layouts,
     * rather than a null failure deeper in layout loading.
     */
    private fun requireContext(context: Context?): Context {
        return checkNotNull(context) {
            "Context is required for symbol keyboard layouts"
        }
    }

    private fun isLetterMode(mode: KeyboardMode): Boolean {
        return mode == KeyboardMode.LETTERS ||
            mode == KeyboardMode.LETTERS_SHIFT ||
            mode == KeyboardMode.LETTERS_CAPS
    }

    /**
     * Builds one key spec by key subtype, and the when covers Character, every Action object,
     * SymbolTab and Empty. A character's label becomes its hamza form only when shift is off, a
     * Uyghur word is starting, and the key has a non-null hamza display; in every other case it
     * uses the normal display.
     */
    private fun toRenderSpec(
        key: Key,
        keyboardType: KeyboardType,
        mode: KeyboardMode,
        weight: Float,
        shiftActive: Boolean,
        imeAction: Int = EditorInfo.IME_ACTION_DONE,
        uyghurWordStart: Boolean = false
    ): XmlKeyRenderSpec {
        return when (key) {
            is Key.Character -> XmlKeyRenderSpec(
                kind = XmlKeyKind.CHARACTER,
                sourceKey = key,
                weight = weight,
                label = if (!shiftActive && uyghurWordStart && key.uyghurHamzaDisplay != null) key.uyghurHamzaDisplay else key.display,
                output = key.output,
                shiftLabel = key.shiftDisplay,
                longPressHint = key.longPressHint,
                longPressOutput = key.longPressOutput,
                iconResId = if (key.display == "·") R.drawable.id_card else null,
                fontResId = when {
                    // Mode is checked before type, so symbol keys use the Uyghur font even on the
                    // Chinese and English keyboards.
                    mode == KeyboardMode.SYMBOLS -> R.font.ukijekran
                    keyboardType == KeyboardType.UYGHUR -> R.font.ukijekran
                    else -> R.font.alibaba_health
                }
            )

            is Key.Action -> when (key) {
                Key.Action.Backspace -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    iconResId = R.drawable.delete,
                    action = XmlKeyAction.BACKSPACE
                )
                Key.Action.Enter -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    iconResId = R.drawable.ime_ic_keyboard_return,
                    action = XmlKeyAction.ENTER
                )
                // Unlike Enter, whose icon is fixed, this icon follows the editor's IME action
                // passed down from the state.
                Key.Action.DynamicEnter -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    iconResId = imeAction.toEnterIconResId(),
                    action = XmlKeyAction.DYNAMIC_ENTER
                )
                Key.Action.Space -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    action = XmlKeyAction.SPACE
                )
                Key.Action.SimpleSpace -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    label = "␣",
                    action = XmlKeyAction.SIMPLE_SPACE
                )
                // Shift and CapsLock both take their selected flag from shiftActive. Both
                // therefore highlight in shift mode and caps mode alike, and neither tells the two
                // modes apart.
                Key.Action.Shift -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    iconResId = R.drawable.shift,
                    action = XmlKeyAction.SHIFT,
                    isSelected = shiftActive
                )
                Key.Action.CapsLock -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    action = XmlKeyAction.CAPS_LOCK,
                    isSelected = shiftActive
                )
                Key.Action.SwitchToNumbers -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    label = "123",
                    action = XmlKeyAction.SWITCH_TO_NUMBERS
                )
                // The same action shows a different label depending on whether the number layout
                // is the one currently shown.
                Key.Action.SwitchToLetters -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    label = if (mode == KeyboardMode.NUMBERS) "←" else "ABC",
                    action = XmlKeyAction.SWITCH_TO_LETTERS
                )
                Key.Action.SwitchToSymbols -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    label = "#+=",
                    action = XmlKeyAction.SWITCH_TO_SYMBOLS
                )
                Key.Action.SwitchLanguage -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    iconResId = R.drawable.ime_ic_language,
                    action = XmlKeyAction.SWITCH_LANGUAGE
                )
                Key.Action.SwitchLanguageNumeric -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    iconResId = R.drawable.ime_ic_language,
                    action = XmlKeyAction.SWITCH_LANGUAGE_NUMERIC
                )
                Key.Action.HideKeyboard -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    iconResId = R.drawable.arrow_down,
                    action = XmlKeyAction.HIDE_KEYBOARD
                )
                Key.Action.LeftArrow -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    iconResId = R.drawable.ime_ic_keyboard_arrow_left,
                    action = XmlKeyAction.LEFT_ARROW
                )
                Key.Action.RightArrow -> XmlKeyRenderSpec(
                    kind = XmlKeyKind.ACTION,
                    sourceKey = key,
                    weight = weight,
                    iconResId = R.drawable.ime_ic_keyboard_arrow_right,
                    action = XmlKeyAction.RIGHT_ARROW
                )
            }

            is Key.SymbolTab -> XmlKeyRenderSpec(
                kind = XmlKeyKind.SYMBOL_TAB,
                sourceKey = key,
                weight = weight,
                label = key.displayText,
                fontResId = R.font.ukijekran,
                isSelected = key.isSelected
            )

            // Empty keys carry only their weight, so they take up row space without a label, icon
            // or action.
            Key.Empty -> XmlKeyRenderSpec(
                kind = XmlKeyKind.EMPTY,
                sourceKey = key,
                weight = weight
            )
        }
    }

    /**
     * Only search and send get their own icons. DONE and every other action value fall back to the
     * return icon.
     */
    private fun Int.toEnterIconResId(): Int {
        return when (this) {
            EditorInfo.IME_ACTION_SEARCH -> R.drawable.ime_ic_search
            EditorInfo.IME_ACTION_SEND -> R.drawable.ime_ic_send
            else -> R.drawable.ime_ic_keyboard_return
        }
    }

    /**
     * Candidates without a badge get NO_GRAVITY, so the view can place the badge from the gravity
     * alone without checking the corner again.
     */
    private fun XmlCandidateCloudBadgeCorner.toGravity(): Int {
        return when (this) {
            XmlCandidateCloudBadgeCorner.TOP_START -> Gravity.TOP or Gravity.START
            XmlCandidateCloudBadgeCorner.TOP_END -> Gravity.TOP or Gravity.END
            XmlCandidateCloudBadgeCorner.NONE -> Gravity.NO_GRAVITY
        }
    }
}
