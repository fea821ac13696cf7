/*
 * Holds the keyboard's UI state as Compose snapshot state, so any composable that reads a field
 * recomposes when a method here writes it. Language cycling, the shift state machine and the
 * symbol-tab default all act on the shared currentType, currentMode and isShiftLocked fields.
 * Opening any overlay (clipboard, tool panel, emoji keyboard, translation bar, either layout
 * selector, height adjuster) hides all the others. Translation text lives in an immutable
 * TranslationEditorState that each edit replaces, and edits from the native field are applied only
 * when the caller's revision matches. The host field's EditorInfo answers the action, search and
 * multiline queries.
 */
package com.talvirix.keyboard.ime.state

import android.view.inputmethod.EditorInfo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.talvirix.keyboard.data.database.entity.ClipboardItemEntity
import com.talvirix.keyboard.ime.layout.SymbolKeyboardLayout
import com.talvirix.keyboard.ime.model.ChineseInputMode
import com.talvirix.keyboard.ime.model.KeyboardMode
import com.talvirix.keyboard.ime.model.KeyboardPresentationMode
import com.talvirix.keyboard.ime.model.KeyboardType
import com.talvirix.keyboard.ime.model.UyghurLayoutType
import com.talvirix.keyboard.ime.translation.TranslationEditorState
import com.talvirix.keyboard.ime.ui.KeyboardHeightConfig

/**
 * State changes happen by assigning fields, so callers observe them through Compose rather than
 * through callbacks.
 */
class KeyboardState {
    var currentType by mutableStateOf(KeyboardType.ENGLISH)
    var currentMode by mutableStateOf(KeyboardMode.LETTERS)
    var isShiftLocked by mutableStateOf(false)
    var uyghurLayoutType by mutableStateOf(UyghurLayoutType.LAYOUT_26)
    var uyghurWordStart by mutableStateOf(true)
    var showUyghurLayoutSelector by mutableStateOf(false)
    var chineseInputMode by mutableStateOf(ChineseInputMode.PINYIN)
    var showChineseLayoutSelector by mutableStateOf(false)
    var selectedSymbolTab by mutableStateOf(SymbolKeyboardLayout.TAB_UYGHUR)
    var showEmojiKeyboard by mutableStateOf(false)
    var selectedEmojiCategory by mutableStateOf(0)
    /**
     * The same list instance is kept for the object's lifetime, and updateRecentEmojis replaces
     * its contents in place.
     */
    val recentEmojis: SnapshotStateList<String> = mutableStateListOf<String>()
    var isDarkMode by mutableStateOf(false)
    var showClipboard by mutableStateOf(false)
    val clipboardItems: SnapshotStateList<ClipboardItemEntity> = mutableStateListOf<ClipboardItemEntity>()
    var showToolPanel by mutableStateOf(false)
    var showKeyboardHeightAdjuster by mutableStateOf(false)
    /**
     * The setter is public, so only writes made through updateKeyboardHeightLevel are clamped.
     */
    var keyboardHeightLevel by mutableStateOf(0)
    /**
     * The setter is private, so the mode changes only through setPresentationMode or
     * applyOrientationDefault.
     */
    var presentationMode by mutableStateOf(KeyboardPresentationMode.DOCKED)
        private set
    /**
     * Records the last mode chosen with manual = true, and applyOrientationDefault clears it
     * again.
     */
    var manualPresentationOverride by mutableStateOf<KeyboardPresentationMode?>(null)
        private set
    var showTranslationBar by mutableStateOf(false)
    /**
     * Each edit swaps in a new state object instead of mutating the old one, which is what
     * notifies observers.
     */
    internal var translationEditor by mutableStateOf(TranslationEditorState())
        private set
    var currentEditorInfo by mutableStateOf<EditorInfo?>(null)
    val translationText: String get() = translationEditor.text

    /**
     * Typing state captured when the tool panel opens, so it can be restored when the height
     * adjuster is reached from that panel.
     */
    data class ToolPanelSnapshot(
        val keyboardType: KeyboardType,
        val keyboardMode: KeyboardMode,
        val isShiftLocked: Boolean,
        val chineseInputMode: ChineseInputMode,
        val uyghurLayoutType: UyghurLayoutType
    )

    /**
     * Null until the tool panel is first opened; each later opening overwrites it, and closing
     * leaves it in place.
     */
    private var toolPanelSnapshot: ToolPanelSnapshot? = null

    // Double-tap shift detection
    private var lastShiftPressTime = 0L
    private var shiftPressCount = 0
    /**
     * Two shift presses less than this many milliseconds apart count as a double tap.
     */
    private val doubleTapThreshold = 500L

    /**
     * With manual = false, the mode changes but any earlier manual override is left untouched.
     */
    fun setPresentationMode(mode: KeyboardPresentationMode, manual: Boolean = false) {
        presentationMode = mode
        if (manual) {
            manualPresentationOverride = mode
        }
    }

    /**
     * Clears the manual override first, then prefers the persisted mode over the orientation
     * default; a null persistedMode falls back to defaultForOrientation.
     */
    fun applyOrientationDefault(
        orientation: Int,
        persistedMode: KeyboardPresentationMode? = null
    ) {
        manualPresentationOverride = null
        presentationMode = persistedMode
            ?: KeyboardPresentationMode.defaultForOrientation(orientation)
    }

    /**
     * Height adjustment is offered only while the keyboard is docked.
     */
    fun isKeyboardHeightAdjustSupported() =
        presentationMode == KeyboardPresentationMode.DOCKED

    /**
     * Cycles ENGLISH to CHINESE to UYGHUR and back to ENGLISH; from NUMBERS or SYMBOLS the new
     * language opens on plain letters.
     */
    fun switchLanguage() {
        currentType = when (currentType) {
            KeyboardType.ENGLISH -> KeyboardType.CHINESE
            KeyboardType.CHINESE -> KeyboardType.UYGHUR
            KeyboardType.UYGHUR -> KeyboardType.ENGLISH
        }
        // Reset mode when changing language
        currentMode = KeyboardMode.LETTERS
        isShiftLocked = false
    }

    /**
     * Same cycle as switchLanguage, but currentMode is kept and only the shift lock is cleared,
     * so caps falls back to plain letters.
     */
    fun switchLanguagePreserveMode() {
        currentType = when (currentType) {
            KeyboardType.ENGLISH -> KeyboardType.CHINESE
            KeyboardType.CHINESE -> KeyboardType.UYGHUR
            KeyboardType.UYGHUR -> KeyboardType.ENGLISH
        }
        isShiftLocked = false
        // A one-shot LETTERS_SHIFT is left as it is, and NUMBERS or SYMBOLS are kept.
        if (currentMode == KeyboardMode.LETTERS_CAPS) {
            currentMode = KeyboardMode.LETTERS
        }
    }

    /**
     * lastShiftPressTime starts at 0, so the first press is always a single tap. Trace from
     * LETTERS: a press at t=1000 gives LETTERS_SHIFT; a press at t=1300 (300 < 500) locks shift
     * and gives LETTERS_CAPS; a press at t=1600 is again a double tap and unlocks to LETTERS.
     */
    fun handleShift() {
        val now = System.currentTimeMillis()
        val timeSinceLastPress = now - lastShiftPressTime

        // The double-tap branch ignores the current mode, so two quick taps from NUMBERS or
        // SYMBOLS also land on LETTERS or LETTERS_CAPS.
        if (timeSinceLastPress < doubleTapThreshold) {
            // Double tap detected - toggle caps lock
            isShiftLocked = !isShiftLocked
            currentMode = if (isShiftLocked) KeyboardMode.LETTERS_CAPS else KeyboardMode.LETTERS
            shiftPressCount = 0
        } else {
            // Single tap
            if (!isShiftLocked) {
                // Only LETTERS and LETTERS_SHIFT toggle; while shift is locked, a single tap
                // changes nothing, so only a double tap unlocks.
                currentMode = when (currentMode) {
                    KeyboardMode.LETTERS -> KeyboardMode.LETTERS_SHIFT
                    KeyboardMode.LETTERS_SHIFT -> KeyboardMode.LETTERS
                    else -> currentMode
                }
            }
            shiftPressCount = 1
        }
        // Updated on every press, including double taps, which is why a third quick tap counts as
        // another double tap.
        lastShiftPressTime = now
    }

    /**
     * Makes LETTERS_SHIFT a one-character shift, while LETTERS_CAPS stays until it is unlocked.
     */
    fun resetShiftAfterType() {
        // Auto-reset shift after typing a character (unless caps lock)
        if (!isShiftLocked && currentMode == KeyboardMode.LETTERS_SHIFT) {
            currentMode = KeyboardMode.LETTERS
        }
    }

    fun switchToNumbers() {
        currentMode = KeyboardMode.NUMBERS
    }

    fun switchToLetters() {
        // Returning from numbers or symbols restores caps when the lock is still on.
        currentMode = if (isShiftLocked) KeyboardMode.LETTERS_CAPS else KeyboardMode.LETTERS
    }

    /**
     * The tab is reset on every entry, so a tab picked earlier with updateSelectedSymbolTab is not
     * remembered.
     */
    fun switchToSymbols() {
        // Default to language-appropriate symbol tab
        selectedSymbolTab = when (currentType) {
            KeyboardType.CHINESE -> SymbolKeyboardLayout.TAB_CHINESE
            KeyboardType.ENGLISH -> SymbolKeyboardLayout.TAB_ENGLISH
            KeyboardType.UYGHUR -> SymbolKeyboardLayout.TAB_UYGHUR
        }
        currentMode = KeyboardMode.SYMBOLS
    }

    fun updateUyghurLayout(layoutType: UyghurLayoutType) {
        uyghurLayoutType = layoutType
    }

    /**
     * Closing the selector does not reopen the panels that opening it hid.
     */
    fun toggleUyghurLayoutSelector() {
        showUyghurLayoutSelector = !showUyghurLayoutSelector
        if (showUyghurLayoutSelector) {
            showClipboard = false
            showToolPanel = false
            showKeyboardHeightAdjuster = false
            showEmojiKeyboard = false
            showTranslationBar = false
            showChineseLayoutSelector = false
        }
    }

    fun hideUyghurLayoutSelector() {
        showUyghurLayoutSelector = false
    }

    fun toggleChineseLayoutSelector() {
        showChineseLayoutSelector = !showChineseLayoutSelector
        if (showChineseLayoutSelector) {
            showClipboard = false
            showToolPanel = false
            showKeyboardHeightAdjuster = false
            showEmojiKeyboard = false
            showTranslationBar = false
            showUyghurLayoutSelector = false
        }
    }

    fun hideChineseLayoutSelector() {
        showChineseLayoutSelector = false
    }

    fun updateChineseInputMode(mode: ChineseInputMode) {
        chineseInputMode = mode
    }

    fun updateSelectedSymbolTab(tabIndex: Int) {
        selectedSymbolTab = tabIndex
    }

    fun toggleDarkMode() {
        isDarkMode = !isDarkMode
    }

    fun toggleClipboard() {
        showClipboard = !showClipboard
        if (showClipboard) {
            showToolPanel = false
            showKeyboardHeightAdjuster = false
            showEmojiKeyboard = false
            showTranslationBar = false
            showUyghurLayoutSelector = false
            showChineseLayoutSelector = false
        }
    }

    fun hideClipboard() {
        showClipboard = false
    }

    /**
     * Clears and refills the same list, so readers holding clipboardItems see the new contents.
     */
    fun updateClipboardItems(items: List<ClipboardItemEntity>) {
        clipboardItems.clear()
        clipboardItems.addAll(items)
    }

    fun toggleToolPanel() {
        // The snapshot is taken before the flag flips and only when opening, so it reflects the
        // state just before the panel appeared.
        if (!showToolPanel) {
            rememberToolPanelSnapshot()
        }
        showToolPanel = !showToolPanel
        if (showToolPanel) {
            showClipboard = false
            showKeyboardHeightAdjuster = false
            showEmojiKeyboard = false
            showTranslationBar = false
            showUyghurLayoutSelector = false
            showChineseLayoutSelector = false
        }
    }

    fun hideToolPanel() {
        showToolPanel = false
    }

    fun toggleEmojiKeyboard() {
        showEmojiKeyboard = !showEmojiKeyboard
        if (showEmojiKeyboard) {
            showClipboard = false
            showToolPanel = false
            showKeyboardHeightAdjuster = false
            showTranslationBar = false
            showUyghurLayoutSelector = false
            showChineseLayoutSelector = false
        }
    }

    fun hideEmojiKeyboard() {
        showEmojiKeyboard = false
    }

    fun updateEmojiCategory(categoryIndex: Int) {
        selectedEmojiCategory = categoryIndex
    }

    fun updateRecentEmojis(emojis: List<String>) {
        recentEmojis.clear()
        recentEmojis.addAll(emojis)
    }

    fun toggleTranslationBar() {
        // In English the toggle returns early and leaves the bar's state unchanged;
        // hideTranslationBar still closes it.
        if (currentType == KeyboardType.ENGLISH) {
            return
        }
        showTranslationBar = !showTranslationBar
        if (showTranslationBar) {
            showClipboard = false
            showToolPanel = false
            showKeyboardHeightAdjuster = false
            showEmojiKeyboard = false
            showUyghurLayoutSelector = false
            showChineseLayoutSelector = false
        }
    }

    fun hideTranslationBar() {
        showTranslationBar = false
    }

    /**
     * Restores the typing state saved when the tool panel opened, then shows only the adjuster and
     * returns the restored type. With no snapshot yet, the current state is kept.
     */
    fun showKeyboardHeightAdjusterFromToolPanel(): KeyboardType {
        toolPanelSnapshot?.let { snapshot ->
            currentType = snapshot.keyboardType
            currentMode = snapshot.keyboardMode
            isShiftLocked = snapshot.isShiftLocked
            chineseInputMode = snapshot.chineseInputMode
            uyghurLayoutType = snapshot.uyghurLayoutType
        }
        showToolPanel = false
        showClipboard = false
        showEmojiKeyboard = false
        showTranslationBar = false
        showUyghurLayoutSelector = false
        showChineseLayoutSelector = false
        showKeyboardHeightAdjuster = true
        return currentType
    }

    fun hideKeyboardHeightAdjuster() {
        showKeyboardHeightAdjuster = false
    }

    fun updateKeyboardHeightLevel(level: Int) {
        // Every level written here passes through KeyboardHeightConfig.clampLevel before it is
        // stored.
        keyboardHeightLevel = KeyboardHeightConfig.clampLevel(level)
    }

    private fun rememberToolPanelSnapshot() {
        toolPanelSnapshot = ToolPanelSnapshot(
            keyboardType = currentType,
            keyboardMode = currentMode,
            isShiftLocked = isShiftLocked,
            chineseInputMode = chineseInputMode,
            uyghurLayoutType = uyghurLayoutType
        )
    }

    internal fun applyTranslationEditor(editor: TranslationEditorState) {
        // Outside states are stored only after normalized(), the same step
        // applyNativeTranslationEdit uses on new text.
        translationEditor = editor.normalized()
    }

    fun replaceTranslationSelection(value: String) {
        translationEditor = translationEditor.replaceSelection(value)
    }

    fun deleteTranslationBackward() {
        translationEditor = translationEditor.deleteBackward()
    }

    fun beginTranslationComposition() {
        translationEditor = translationEditor.beginComposition()
    }

    fun clearTranslationComposition() {
        translationEditor = translationEditor.clearComposition()
    }

    /**
     * A caller holding a stale revision gets false and the selection is left as it was.
     */
    fun updateTranslationSelection(start: Int, end: Int, expectedRevision: Long): Boolean {
        if (expectedRevision != translationEditor.revision) return false
        translationEditor = translationEditor.withSelection(start, end)
        return true
    }

    fun applyNativeTranslationEdit(
        text: String,
        start: Int,
        end: Int,
        expectedRevision: Long
    ): Boolean {
        if (expectedRevision != translationEditor.revision) return false
        // Identical text changes only the selection. New text builds a fresh state with revision +
        // 1; for example, a call with revision 4 stores revision 5, and a later call still
        // carrying 4 returns false.
        translationEditor = if (text == translationEditor.text) {
            translationEditor.withSelection(start, end)
        } else {
            TranslationEditorState(
                text = text,
                selectionStart = start,
                selectionEnd = end,
                revision = translationEditor.revision + 1
            ).normalized()
        }
        return true
    }

    fun clearTranslationText() {
        // Empty default state, but the revision is still bumped, so edits prepared against the old
        // text are rejected.
        translationEditor = TranslationEditorState(revision = translationEditor.revision + 1)
    }

    fun updateEditorInfo(editorInfo: EditorInfo?) {
        currentEditorInfo = editorInfo
    }

    fun getImeAction(): Int {
        return currentEditorInfo?.let {
            // Keeps only the action bits of imeOptions, so flags combined with IME_ACTION_SEARCH
            // still yield IME_ACTION_SEARCH; with no editor the action falls back to
            // IME_ACTION_DONE.
            it.imeOptions and EditorInfo.IME_MASK_ACTION
        } ?: EditorInfo.IME_ACTION_DONE
    }

    fun isSearchField(): Boolean {
        // Because of that fallback, a null editor is never treated as a search field.
        return getImeAction() == EditorInfo.IME_ACTION_SEARCH
    }

    fun isMultilineInput(): Boolean {
        // A null editor counts as single-line.
        return currentEditorInfo?.let {
            (it.inputType and android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
        } ?: false
    }

    fun isShiftActive(): Boolean {
        // Covers both the one-shot shift and the locked caps state.
        return currentMode == KeyboardMode.LETTERS_SHIFT ||
                currentMode == KeyboardMode.LETTERS_CAPS
    }
}
