package com.talvirix.keyboard.ime.ui.host

import com.talvirix.keyboard.ime.engine.CandidateItem
import com.talvirix.keyboard.ime.engine.HandwritingRecognizer
import com.talvirix.keyboard.ime.layout.ToolPanelItem
import com.talvirix.keyboard.ime.state.KeyboardState

/**
 * 键盘视图渲染所需的状态快照。
 */
data class ImeKeyboardRenderState(
    val keyboardState: KeyboardState,
    val rawInput: String,
    val displayText: String,
    val isComposing: Boolean,
    val hasTrailingSpace: Boolean,
    val candidates: List<CandidateItem>,
    val isChineseDictLoading: Boolean,
    val showCandidatePinyin: Boolean,
    val showTranslationLoading: Boolean,
    val showRecordingPopup: Boolean,
    val recordingLanguage: String?,
    val audioAmplitude: Int,
    val isSwipeUpToCancel: Boolean,
    val handwritingRecognizer: HandwritingRecognizer?,
    val handwritingClearTrigger: Int,
    val toolPanelPromotionItems: List<ToolPanelItem> = emptyList(),
    val isUyghur: Boolean = false,
)
