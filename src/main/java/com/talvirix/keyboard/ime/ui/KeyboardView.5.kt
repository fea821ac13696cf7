/*
 * Small private adapters connect keyboard UI events either to optional callbacks or to the shared
 * KeyboardState, and a composable draws the pressed-key popup. Press feedback goes through two
 * MutableState holders: one for the pressed key's info and one for a press offset in root
 * coordinates. The pressed-key info is set on press and cleared to null on release. The
 * graphics-layer helpers scale a key upward from its bottom edge and hide a layer by setting its
 * alpha.
 */
package com.talvirix.keyboard.ime.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import com.talvirix.keyboard.data.database.entity.ClipboardItemEntity
import com.talvirix.keyboard.ime.model.ChineseInputMode
import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyboardMode
import com.talvirix.keyboard.ime.model.KeyboardType
import com.talvirix.keyboard.ime.model.UyghurLayoutType
import com.talvirix.keyboard.ime.layout.ToolPanelItem
import com.talvirix.keyboard.ime.state.KeyboardState

// This file is one part of the keyboard view's top-level functions. It holds
// the small callbacks and the key popup bubble used by the keyboard view.
private fun ignoreKeyboardType(it: KeyboardType) = Unit

private fun ignoreAction1() = Unit

private fun ignoreAction2() = Unit

private fun ignoreAction3() = Unit

private fun ignoreAction4() = Unit

private fun ignoreAction5() = Unit

private fun ignoreAction6() = Unit

private fun ignoreAction7() = Unit

private fun ignoreText(s: String, i: Int, i1: Int, l: Long) = Unit

private fun ignoreRange(i: Int, i1: Int, l: Long) = Unit

private fun ignoreAction8() = Unit

/**
 * Returns null when no key is pressed, because onPressedKeyReleased writes null into the same
 * holder.
 */
private fun pressedInfoOf(state: MutableState<PressedKeyInfo?>): PressedKeyInfo? =
    state.value
private fun pressOffsetOf(state: MutableState<Offset>): Offset = state.value
/**
 * Writing through MutableState makes every composable that reads the offset recompose with the new
 * value.
 */
private fun setPressOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}
/**
 * Only the height scales, and the origin is at the bottom centre, so the bottom edge stays fixed.
 * With f = 1.2, the key grows upward by 20% of its height.
 */
private fun applyPressScale(f: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.scaleY = f
    graphicsLayer.transformOrigin = TransformOrigin(0.5f, 1f)
}
/**
 * The position is stored relative to the root layout, not the parent, so the offset matches
 * root-space drawing such as the popup.
 */
private fun updateRootPosition(
    state: MutableState<Offset>,
    coordinates: LayoutCoordinates
) { setPressOffset(state, coordinates.positionInRoot()) }
/**
 * When no callback is supplied, the emoji is silently dropped.
 */
private fun onEmojiSelected(onEmoji: ((String) -> Unit)?, emoji: String) {
    onEmoji?.invoke(emoji)
}
private fun invokeEmojiPanelAction1(action: (() -> Unit)?) {
    action?.invoke()
}
private fun invokeEmojiPanelAction2(action: (() -> Unit)?) {
    action?.invoke()
}
private fun hideEmojiKeyboard(state: KeyboardState) {
    state.hideEmojiKeyboard()
}
private fun onToolPanelItemClicked(
    onItem: ((ToolPanelItem) -> Unit)?,
    item: ToolPanelItem
) { onItem?.invoke(item) }
private fun onToolPanelToggle(
    onToggle: ((Boolean) -> Unit)?,
    z: Boolean
) { onToggle?.invoke(z) }
private fun onClipboardItemSelected(
    onItem: ((ClipboardItemEntity) -> Unit)?,
    item: ClipboardItemEntity
) { onItem?.invoke(item) }
private fun onClipboardItemRemoved(
    onItem: ((ClipboardItemEntity) -> Unit)?,
    item: ClipboardItemEntity
) { onItem?.invoke(item) }
private fun invokeClipboardAction(action: (() -> Unit)?) {
    action?.invoke()
}
private fun hideClipboard(state: KeyboardState) {
    state.hideClipboard()
}
/**
 * Exactly one path runs. A supplied callback takes over the selection, and KeyboardState is
 * updated directly only when no callback exists.
 */
private fun onUyghurLayoutSelected(
    onSelect: ((UyghurLayoutType) -> Unit)?,
    state: KeyboardState,
    layoutType: UyghurLayoutType
) {
    if (onSelect != null) {
        onSelect(layoutType)
    } else {
        state.updateUyghurLayout(layoutType)
    }
}
private fun hideUyghurLayoutSelector(state: KeyboardState) {
    state.hideUyghurLayoutSelector()
}
/**
 * This follows the same rule as the Uyghur selector: the callback wins, and the state is the
 * fallback.
 */
private fun onChineseInputModeSelected(
    onSelect: ((ChineseInputMode) -> Unit)?,
    state: KeyboardState,
    selectedMode: ChineseInputMode
) {
    if (onSelect != null) {
        onSelect(selectedMode)
    } else {
        state.updateChineseInputMode(selectedMode)
    }
}
private fun hideChineseLayoutSelector(state: KeyboardState) {
    state.hideChineseLayoutSelector()
}
/**
 * Alpha is only ever 1 or 0, with no partial fade. Layout is not affected, so a hidden layer still
 * takes up its space.
 */
private fun applyHiddenAlpha(z: Boolean, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = if (!z) 1f else 0f
}
private fun onCandidatesChanged(onChange: ((List<*>) -> Unit)?, it: List<*>) {
    onChange!!.invoke(it)
}
/**
 * Pinyin is chosen whatever the current mode is, with the same callback-first rule as
 * onChineseInputModeSelected.
 */
private fun onPinyinModeSelected(onSelect: ((ChineseInputMode) -> Unit)?, state: KeyboardState) {
    if (onSelect != null) {
        onSelect.invoke(ChineseInputMode.PINYIN)
    } else {
        state.updateChineseInputMode(ChineseInputMode.PINYIN)
    }
}
private fun invokeCandidateAction(action: (() -> Unit)?) {
    action?.invoke()
}
/**
 * The one string fills both fields of Key.Character.
 */
private fun onCharacterKey(onKey: (Key) -> Unit, s: String) {
    onKey.invoke(Key.Character(s, s))
}
private fun onEnterKey(onKey: (Key) -> Unit) {
    onKey.invoke(Key.Action.Enter)
}
private fun switchToSymbolsAction(state: KeyboardState) {
    state.switchToSymbols()
}
private fun invokeSymbolAction(action: (() -> Unit)?) {
    action?.invoke()
}
/**
 * Storing non-null info marks a key as pressed until onPressedKeyReleased clears it.
 */
private fun onPressedKeyChanged(state: MutableState<PressedKeyInfo?>, it: PressedKeyInfo) {
    setPressedKeyInfo(state, it)
}
private fun onPressedKeyReleased(state: MutableState<PressedKeyInfo?>) {
    setPressedKeyInfo(state, null)
}
private fun onIndexSelected(onIndex: ((Int) -> Unit)?, i: Int) {
    onIndex?.invoke(i)
}
private fun invokeOptionalActionA(action: (() -> Unit)?) {
    action?.invoke()
}
private fun invokeOptionalActionB(action: (() -> Unit)?) {
    action?.invoke()
}
/**
 * The mode checks run before the type check, so the mode decides first. For example, a UYGHUR
 * keyboard in NUMBERS mode gets alibabaHealthFontFamily, because the NUMBERS branch matches first.
 * SYMBOLS mode gets ukijEkranFontFamily for every type. isViewTransitioning is always passed as
 * true.
 */
@Composable
private fun pressedKeyPopup(info: PressedKeyInfo, state: com.talvirix.keyboard.ime.state.KeyboardState) {
    KeyPopupBubble(
        keyText = info.displayText,
        offset = info.offset,
        buttonWidth = info.buttonWidth,
        buttonHeight = info.buttonHeight,
        fontFamily = when {
            state.currentMode == KeyboardMode.SYMBOLS -> ukijEkranFontFamily
            state.currentMode == KeyboardMode.NUMBERS -> alibabaHealthFontFamily
            state.currentType == KeyboardType.UYGHUR -> ukijEkranFontFamily
            else -> alibabaHealthFontFamily
        },
        isShiftActive = info.isShiftActive,
        shiftDisplay = info.shiftDisplay,
        longPressTag = info.longPressOutput,
        isDarkMode = state.isDarkMode,
        isViewTransitioning = true
    )
}

/**
 * Both the press and release handlers write through this helper, and null is the released state.
 */
private fun setPressedKeyInfo(state: MutableState<PressedKeyInfo?>, info: PressedKeyInfo?) {
    state.value = info
}
