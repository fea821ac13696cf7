/*
 * Bundles, as one immutable value, the function properties the keyboard UI invokes for key
 * presses, language and layout switching, the translation panel, space-bar gestures, emoji,
 * clipboard, candidates, handwriting, settings and height adjustment. Each property returns Unit,
 * so any effect of an event comes only from the lambda supplied for it.
 */
package com.talvirix.keyboard.ime.ui.host

import com.talvirix.keyboard.data.database.entity.ClipboardItemEntity
import com.talvirix.keyboard.ime.layout.ToolPanelItem
import com.talvirix.keyboard.ime.model.ChineseInputMode
import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyboardType
import com.talvirix.keyboard.ime.model.UyghurLayoutType

/**
 * Only onLoadMoreCandidates has a default, a no-op, so all other handlers must be passed at
 * construction. As a data class, equals and hashCode compare the lambdas by reference, so an
 * instance rebuilt with fresh lambdas is unequal to the old one; copy replaces chosen handlers and
 * keeps the rest.
 */
data class ImeKeyboardCallbacks(
    val onKeyPress: (Key) -> Unit,
    val onKeyLongPress: (Key) -> Unit,
    val onLanguageSwitch: (KeyboardType) -> Unit,
    val onCollapseKeyboard: () -> Unit,
    val onToolPanelClick: () -> Unit,
    val onToolPanelItemClick: (ToolPanelItem) -> Unit,
    val onDarkModeToggle: (Boolean) -> Unit,
    val onCameraClick: () -> Unit,
    val onLayoutSelectorClick: () -> Unit,
    val onEmojiClick: () -> Unit,
    val onTranslateClick: () -> Unit,
    val onUyghurLayoutSelected: (UyghurLayoutType) -> Unit,
    val onChineseInputModeSelected: (ChineseInputMode) -> Unit,
    val onTranslationSubmit: () -> Unit,
    val onTranslationNativeEdit: (String, Int, Int, Long) -> Unit,
    val onTranslationSelectionChange: (Int, Int, Long) -> Unit,
    val onTranslationClose: () -> Unit,
    val onSpaceLongPress: () -> Unit,
    val onSpaceReleased: (Boolean) -> Unit,
    val onSpaceSwipeUpState: (Boolean) -> Unit,
    val onSpaceSwipe: () -> Unit,
    val onEmojiSelected: (String) -> Unit,
    val onEmojiBackspace: () -> Unit,
    val onEmojiEnter: () -> Unit,
    val onClipboardItemClick: (ClipboardItemEntity) -> Unit,
    val onClipboardTranslateClick: (ClipboardItemEntity) -> Unit,
    val onClipboardDeleteAllClick: () -> Unit,
    val onCandidateClick: (Int) -> Unit,
    val onCandidateDismiss: () -> Unit,
    val onHandwritingBackspace: () -> Unit,
    val onHandwritingCandidatesReady: (List<String>) -> Unit,
    val onLoadMoreCandidates: () -> Unit = {},
    val onOpenKeyboardSettings: () -> Unit,
    val onCompositionDisplayUpdate: (String, String, Boolean) -> Unit,
    val onKeyboardHeightLevelChange: (Int) -> Unit,
    val onKeyboardHeightReset: () -> Unit,
    val onKeyboardHeightAdjustDone: () -> Unit
)
