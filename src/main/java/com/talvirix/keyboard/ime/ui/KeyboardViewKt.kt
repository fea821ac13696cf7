/*
 * Builds the upper part of the keyboard from a KeyboardState and a composition snapshot. A
 * translation input bar is shown first when translation mode is on for a non-English layout. Below
 * it comes either the candidate bar or the toolbar, and the caller's callbacks are passed straight
 * through to them. A layout modifier shrinks or grows the keyboard's height while keeping its
 * bottom edge fixed. Two small helpers create Android views: a vertical column container and a
 * rounded background drawable.
 */
package com.talvirix.keyboard.ime.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp
import com.talvirix.keyboard.ime.model.KeyboardMode
import com.talvirix.keyboard.ime.model.KeyboardType
import com.talvirix.keyboard.ime.state.KeyboardState
import com.talvirix.keyboard.ime.translation.translationEditorDisplay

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
    onTranslationNativeEdit: (String, Int, Int, Long?) -> Unit,
    onTranslationSelectionChange: (Int, Int, Long?) -> Unit,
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
        // The bar gets input-method text only while Chinese is composing: the converted text, or
        // the raw input when that is empty, plus a space if the snapshot has a trailing one. For
        // example, raw input "ni" with empty display text and a trailing space gives "ni ". Every
        // other case gives an empty string.
        val displayText = if (state.currentType == KeyboardType.CHINESE && compositionDisplay.isComposing) {
            (compositionDisplay.displayText.ifEmpty { compositionDisplay.rawInput }).toString() +
                if (compositionDisplay.hasTrailingSpace) " " else ""
        } else {
            ""
        }
        val nativeComposition = displayText.isNotEmpty()
        // When there is composition text but the editor has no composition range yet,
        // beginComposition is used before building the display. Otherwise the editor is passed on
        // unchanged.
        val editorState = if (
            nativeComposition &&
            state.translationEditor.compositionRange == null
        ) {
            state.translationEditor.beginComposition()
        } else {
            state.translationEditor
        }
        val translationEditorDisplayState = translationEditorDisplay(
            state = editorState,
            inputMethodText = displayText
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
    val candidateBarState = candidateHostState.candidateBarState
    // The bar also counts as showable while the Chinese dictionary is still loading, even if it
    // has no candidates.
    val shouldShowInlineCandidateBar =
        candidateBarState != null &&
        (
            candidateBarState.hasCandidates ||
                candidateBarState.isChineseDictLoading
        )
    // Every overlay must be closed. If any overlay is open, or the mode has no candidates, the
    // else branch shows the toolbar instead, unless the emoji keyboard or clipboard is open. In
    // that case neither bar is drawn.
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
        // Keying remember on the callback keeps the same lambda across recompositions until the
        // callback changes. A null callback makes clicks do nothing.
        val handleCandidateClick: (Int) -> Unit = remember(onCandidateClick) {
            { index -> onCandidateClick?.invoke(index) }
        }
        val handleCandidateDismiss: () -> Unit = remember(onCandidateDismiss) {
            { onCandidateDismiss?.invoke() }
        }
        // candidateBarState cannot be null here, because shouldShowInlineCandidateBar already
        // required it to be non-null.
        CandidateBar(
            candidateState = candidateBarState!!,
            keyboardType = state.currentType,
            isDarkMode = state.isDarkMode,
            onCandidateClick = handleCandidateClick,
            onCandidateDismiss = handleCandidateDismiss,
            showPinyin = showCandidatePinyin
        )
    } else if (!state.showEmojiKeyboard && !state.showClipboard) {
        Box(modifier = Modifier
            .fillMaxWidth()
            .background(colors.keyboardBackground)) {
            // translationMode uses the same condition that shows the translation bar above.
            KeyboardToolbar(
                keyboardType = state.currentType,
                onCollapseKeyboard = onCollapseKeyboard,
                onToolPanelClick = onToolPanelClick,
                onLayoutSelectorClick = onLayoutSelectorClick,
                onEmojiClick = onEmojiClick,
                onTranslateClick = onTranslateClick,
                onLanguageSwitch = onLanguageSwitch,
                translationMode = state.showTranslationBar && state.currentType !=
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
            // The content is measured once at its natural size. Only the reported height changes,
            // and the scale is first clamped to the configured bounds.
            val clampedScale = scale.coerceIn(
                KeyboardHeightConfig.minScale,
                KeyboardHeightConfig.maxScale
            )
            // For example, a 300 px keyboard at scale 0.8 reports 240 px. The coerceAtLeast(1)
            // call keeps the height from reaching zero.
            val scaledHeight = (placeable.height * clampedScale).toInt().coerceAtLeast(1)
            layout(placeable.width, scaledHeight) {
                // The y offset is scaledHeight minus the natural height. At 0.8 this is 240 - 300
                // = -60, so the top 60 px go above the box. At 1.2 it is 360 - 300 = 60, which
                // leaves blank space on top. In both cases the bottom edge stays aligned.
                placeable.place(0, scaledHeight - placeable.height)
            }
        }
    )

/**
 * The container stacks its children vertically, fills the width and wraps its height. It uses
 * FrameLayout params, so it expects a FrameLayout as its parent.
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
 * The drawable is a filled rectangle using an ARGB color int, with the same corner radius in
 * pixels on all four corners.
 */
private fun createNativeRoundedDrawable(color: Int, cornerRadiusPx: Float): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        cornerRadius = cornerRadiusPx
    }
