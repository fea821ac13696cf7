/*
 * Renders one on-screen keyboard key and the enlarged preview bubble shown over a pressed key.
 * KeyButton picks its surface colour, font and content from the key subtype, keyboard mode, layout
 * and shift state. It records its own root position and size into remembered state holders and
 * hands those holders to a KeyPointerHandler built inside pointerInput. That handler can read the
 * latest measurements and update the pressed and long-press state, and the pressed flag then makes
 * the key face sink. KeyPopupBubble takes an anchor offset and a key size in pixels, with the
 * anchor at the key's top centre, which is the point KeyButton records. It draws a wide rounded
 * bubble joined by a short neck to a key-sized lower part.
 */
package com.talvirix.keyboard.ime.ui

import android.view.inputmethod.EditorInfo
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.KeyboardReturn
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.model.KeyboardMode
import com.talvirix.keyboard.ime.model.KeyboardType
import com.talvirix.keyboard.ime.state.KeyboardState

/**
 * Built from one bundled font resource, so Compose has only that one file to match against any
 * requested weight or style.
 */
val PinyinAnnotationFontFamily = FontFamily(
    Font(R.font.toneoz_pinyin_wenkai_large)
)

/**
 * Converts raw pixels to dp by dividing by the current screen density, e.g. 96 px at density 2.0
 * gives 48.dp. It reads LocalDensity, so it can only be called during composition.
 */
@Composable
fun pxToDp(px: Float): Dp {
    val density = LocalDensity.current
    return (px / density.density).dp
}

/**
 * Draws one key as a Row child: a shadow box underneath and a face box on top that holds the label
 * or icon. Press, long-press, space gestures and popup callbacks are not handled here but by
 * KeyPointerHandler, which receives the callbacks together with this composable's state holders.
 * The only gesture result this composable reads back is the pressed flag, which drives the colours
 * and the sinking offsets. Width comes from the Row weight unless customWidth is given, and height
 * is 48.dp unless customHeight is given.
 */
@Composable
fun RowScope.KeyButton(
    key: Key,
    currentKeyboardType: KeyboardType,
    keyboardState: KeyboardState,
    weight: Float = 1f,
    isShiftActive: Boolean = false,
    onKeyPress: (Key) -> Unit,
    onKeyLongPress: ((Key) -> Unit)? = null,
    onSpaceLongPress: (() -> Unit)? = null,
    onSpaceReleased: ((Boolean) -> Unit)? = null,
    onSpaceSwipeUpState: ((Boolean) -> Unit)? = null,
    onSpaceSwipe: (() -> Unit)? = null,
    onPopupShow: ((PressedKeyInfo) -> Unit)? = null,
    onPopupHide: (() -> Unit)? = null,
    customWidth: Dp? = null,
    customHeight: Dp? = null,
    isRTL: Boolean = false,
    currentMode: KeyboardMode? = KeyboardMode.LETTERS,
) {
    // Each holder is remembered, so it survives recomposition, and the MutableState objects
    // themselves, not their current values, go to the handler further down. This lets the handler
    // write them and read the newest measurements without a new handler being built.
    val isLongPressedState = remember { mutableStateOf(false) }
    val isPressedState = remember { mutableStateOf(false) }
    val isSwipingState = remember { mutableStateOf(false) }
    val popupOffsetState = remember { mutableStateOf(Offset.Zero) }
    val buttonWidthState = remember { mutableStateOf(0f) }
    val buttonHeightState = remember { mutableStateOf(0f) }
    val popupTextState = remember { mutableStateOf<String?>(null) }
    // Only the pressed flag is read during composition, so only a change to it recomposes this
    // key; the three delegated vars below are written from onGloballyPositioned.
    val isPressed by isPressedState
    var popupOffset by popupOffsetState
    var buttonWidth by buttonWidthState
    var buttonHeight by buttonHeightState

    // Get theme colors
    val colors = KeyboardTheme.getColors(keyboardState.isDarkMode)

    // Symbols mode uses Ukij Ekran, numbers mode uses Alibaba Health;
    // otherwise Ukij Ekran for the Uyghur layout and Alibaba Health for the rest
    val keyboardFont = when {
        // The mode branches are tested before the layout, so the Uyghur layout in NUMBERS mode
        // takes the numbers-mode font. A null currentMode matches neither mode branch and falls
        // through to the layout test.
        currentMode == KeyboardMode.SYMBOLS -> ukijEkranFontFamily
        currentMode == KeyboardMode.NUMBERS -> alibabaHealthFontFamily
        currentKeyboardType == KeyboardType.UYGHUR -> ukijEkranFontFamily
        else -> alibabaHealthFontFamily
    }

    // A fixed customWidth replaces the weight entirely. With weights, the Row splits its free
    // width by ratio, e.g. weights 1, 1 and 2 in a 400 px row give slots of 100, 100 and 200 px,
    // and the 2.dp horizontal padding is then taken out of each slot.
    val baseModifier = if (customWidth != null) {
        Modifier.width(customWidth)
    } else {
        Modifier.weight(weight)
    }

    // Padding comes before height in the chain, so the padding sits outside the height. A default
    // key takes 48.dp plus 8.dp of vertical padding, 56.dp in total.
    Box(
        modifier = baseModifier
            .padding(horizontal = 2.dp, vertical = 4.dp)
            .then(
                if (customHeight != null) {
                    Modifier.height(customHeight)
                } else {
                    // Padding comes first in the chain, so this 48.dp is the height of the visible
                    // key face only.
                    Modifier.height(48.dp)
                },
            )
            .onGloballyPositioned { coordinates ->
                popupOffset =
                    Offset(
                        coordinates.positionInRoot().x + coordinates.size.width / 2f,
                        coordinates.positionInRoot().y,
                    )
                // onGloballyPositioned comes after padding and height, so the width and height
                // measured here are the face without padding, e.g. 48.dp at density 2.75 gives 132
                // px. The offset set just before is the face's top centre in root coordinates.
                buttonWidth = coordinates.size.width.toFloat()
                buttonHeight = coordinates.size.height.toFloat()
            },
    ) {
        // Simple shadow/depth - no color overlays
        val isSymbolTab = key is Key.SymbolTab

        // Bottom shadow (creates the "raised" effect)
        // Skip shadow for symbol tabs (they're just text)
        if (!isSymbolTab) {
            // The shadow box is drawn first so the face covers it except for the strip left by the
            // vertical offset. Unpressed, it sits 2.dp lower than the face at 40% alpha. Pressed,
            // it sits 1.dp lower at 20% alpha.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .offset(y = if (isPressed) 1.dp else 2.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(colors.keyShadowColor.copy(alpha = if (isPressed) 0.2f else 0.4f)),
            )
        }

        // Key button surface - clean without colored overlays
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    // Skip offset and shadow for symbol tabs (they're just text)
                    .then(
                        if (!isSymbolTab) {
                            // When pressed, the face moves down 1.dp while the shadow moves up to
                            // 1.dp, so the visible strip shrinks from 2.dp to none and the key
                            // looks pushed in.
                            Modifier.offset(y = if (isPressed) 1.dp else 0.dp)
                        } else {
                            Modifier
                        },
                    )
                    .then(
                        if (!isSymbolTab) {
                            // The elevation shadow also shrinks from 2.dp to 0.5.dp while pressed.
                            // Symbol tabs skip both the offset and the shadow, so they stay flat.
                            Modifier
                                .shadow(
                                    elevation = if (isPressed) 0.5.dp else 2.dp,
                                    shape = RoundedCornerShape(5.dp),
                                    clip = false,
                                    spotColor = Color(0xFF000000).copy(alpha = 0.1f),
                                )
                        } else {
                            Modifier
                        },
                    )
                    .clip(RoundedCornerShape(5.dp))
                    .background(
                        when {
                            // The branches are tested in order, so the specific key checks come
                            // before the general Key.Action branch and win for any key that also
                            // matches it. Symbol tabs get no fill at all.
                            isSymbolTab -> Color.Transparent
                            // Force space key color - check specifically for Space action
                            key is Key.Action.Space -> {
                                // Space key: use space key colors
                                if (isPressed) colors.spaceKeyBackgroundPressed else colors.spaceKeyBackground
                            }
                            // The back key in NUMBERS mode uses the accent colour instead of the
                            // action colour; in every other mode the same key falls to the
                            // action-key branch.
                            key is Key.Action.SwitchToLetters && currentMode == KeyboardMode.NUMBERS -> {
                                // Back button in numbers mode: always use accentColor with highlight on tap
                                if (isPressed) {
                                    // Pressed feedback here lowers the alpha to 0.8 instead of
                                    // switching to a separate pressed colour.
                                    colors.accentColor.copy(alpha = 0.8f)
                                } else {
                                    colors.accentColor
                                }
                            }
                            key is Key.Action -> {
                                if (isPressed) colors.actionKeyBackgroundPressed else colors.actionKeyBackground
                            }
                            else -> {
                                // Every other key type, character keys and symbol tabs aside, uses
                                // the plain key colours.
                                if (isPressed) colors.keyBackgroundPressed else colors.keyBackground
                            }
                        },
                    )
                    .pointerInput(
                        key,
                        onSpaceLongPress, onSpaceSwipeUpState, onSpaceReleased, onSpaceSwipe, onKeyPress,
                        isShiftActive, onKeyLongPress, currentMode, onPopupShow, onPopupHide,
                        // Handler is recreated when any of the captured values changes
                        block = remember(
                            key,
                            onSpaceLongPress,
                            onSpaceSwipeUpState,
                            onSpaceReleased,
                            onSpaceSwipe,
                            onKeyPress,
                            isShiftActive,
                            onKeyLongPress,
                            currentMode,
                            onPopupShow,
                            onPopupHide,
                        ) {
                            // The same values serve as pointerInput keys and remember keys. When
                            // one changes, a new handler is built and the pointer coroutine
                            // restarts with it; otherwise the running gesture keeps its handler.
                            // The state holders are left out of the keys because they are stable
                            // objects created once in this composable.
                            KeyPointerHandler(
                                key = key,
                                onSpaceLongPress = onSpaceLongPress,
                                onSpaceReleased = onSpaceReleased,
                                onSpaceSwipeUpState = onSpaceSwipeUpState,
                                onSpaceSwipe = onSpaceSwipe,
                                onKeyPress = onKeyPress,
                                isPressed = isPressedState,
                                spaceWasLongPressed = isSwipingState,
                                onPopupShow = onPopupShow,
                                isShiftActive = isShiftActive,
                                onKeyLongPress = onKeyLongPress,
                                isLongPressing = isLongPressedState,
                                currentLongPressOutput = popupTextState,
                                buttonPosition = popupOffsetState,
                                buttonWidth = buttonWidthState,
                                buttonHeight = buttonHeightState,
                                currentMode = currentMode,
                                onPopupHide = onPopupHide,
                            )
                        },
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // Key content with long-press hint support
            if (key is Key.Character) {
                // This inner Box fills the key so the hint can sit in the top-left corner while
                // the main text stays centred.
                Box(modifier = Modifier.fillMaxSize()) {
                    // Hint text: when Shift is active and shiftDisplay is defined, the plain display is shown;
                    // otherwise the explicit longPressHint
                    val hintText =
                        when {
                            // When Shift is active and shiftDisplay is defined, show it as main text, not hint
                            isShiftActive && key.shiftDisplay != null -> {
                                // The main label already shows the shifted form here, so the plain
                                // display moves into the hint corner, e.g. a key with display "1"
                                // and shiftDisplay "!" shows "!" in the centre and "1" as the
                                // hint.
                                key.display // Main text already shows shift variant
                            }
                            else -> key.longPressHint
                        }

                    // A null longPressHint on an unshifted key, or on a shifted key without
                    // shiftDisplay, means no hint is drawn.
                    if (hintText != null) {
                        // Always show hint at top-left
                        Text(
                            text = hintText,
                            modifier =
                                Modifier
                                    .align(Alignment.TopStart)
                                    .padding(start = 4.dp, top = 0.dp),
                            color = colors.keyHintColor,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = keyboardFont,
                        )
                    }

                    // Main key text - centered
                    // Special handling for "·" key: show the id_card image above "·"
                    if (key.display == "·") {
                        // The match is on the exact display string. This branch always shows "·"
                        // with the 14.dp image above it, so the shift and hamza rules of the other
                        // branch never apply to this key.
                        Column(
                            modifier = Modifier.align(Alignment.Center),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Display ID card image (small size)
                            Image(
                                painter = painterResource(id = R.drawable.id_card),
                                contentDescription = "ID card / 身份证",
                                modifier = Modifier.size(14.dp),
                            )
                            // Display "·" below the image
                            Text(
                                text = key.display,
                                color = colors.keyTextColor,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = keyboardFont,
                            )
                        }
                    } else {
                        // The label is offset 3.dp down, which leaves room for the hint in the
                        // top-left corner.
                        Text(
                            text =
                                if (isShiftActive) {
                                    // Without a shiftDisplay, the label is the display
                                    // upper-cased, e.g. "q" becomes "Q". Kotlin's uppercase()
                                    // ignores the locale, and letters with no case stay unchanged.
                                    key.shiftDisplay ?: key.display.uppercase()
                                } else {
                                    // When shift is not active, show the display letter;
                                    // if key has uyghurHamzaDisplay and is word start, show hamza form
                                    if (key.uyghurHamzaDisplay != null && keyboardState.uyghurWordStart) {
                                        // The hamza form is shown only when shift is off and the
                                        // keyboard state reports a word start; shift always takes
                                        // precedence over it.
                                        key.uyghurHamzaDisplay
                                    } else {
                                        key.display
                                    }
                                },
                            modifier =
                                Modifier
                                    .align(Alignment.Center)
                                    .offset(y = 3.dp),
                            color = colors.keyTextColor,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = keyboardFont,
                        )
                    }
                }
            } else if (key is Key.Action.Backspace) {
                // The vector image is tinted with the theme's action icon colour, so one drawable
                // serves both dark and light themes.
                Image(
                    painter = painterResource(id = R.drawable.delete),
                    contentDescription = "Backspace",
                    modifier = Modifier.size(24.dp),
                    colorFilter = ColorFilter.tint(colors.actionKeyIconColor),
                )
            } else if (key is Key.Action.Enter || key is Key.Action.DynamicEnter) {
                // Show dynamic icon based on field type or IME action
                val (icon, contentDescription) =
                    when {
                        // The search-field check comes first, so a search field shows the search
                        // icon even when its IME action is SEND. Any action other than SEND shows
                        // the return arrow.
                        keyboardState.isSearchField() -> Icons.Default.Search to "Search"
                        keyboardState.getImeAction() == EditorInfo.IME_ACTION_SEND -> Icons.AutoMirrored.Filled.Send to "Send"
                        else -> Icons.AutoMirrored.Filled.KeyboardReturn to "Enter"
                    }
                // Enter and DynamicEnter keys get the same icon choice.
                Icon(
                    imageVector = icon,
                    contentDescription = contentDescription,
                    modifier = Modifier.size(24.dp),
                    tint = colors.actionKeyIconColor,
                )
            } else if (key is Key.Action.Space) {
                // Space bar: Previous, Microphone, Next
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // SpaceBetween pushes the two 20.dp arrows to the key edges and leaves the
                    // 24.dp microphone in the middle.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                        contentDescription = "Previous",
                        modifier = Modifier.size(20.dp),
                        tint = colors.spaceKeyIconColor,
                    )
                    // The microphone icon is 24.dp, larger than the two 20.dp arrows beside it.
                    Icon(
                        imageVector = Icons.Default.Mic,
                        contentDescription = "Voice input",
                        modifier = Modifier.size(24.dp),
                        tint = colors.spaceKeyIconColor,
                    )
                    // This arrow sits at the right edge, mirroring the left arrow.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = "Next",
                        modifier = Modifier.size(20.dp),
                        tint = colors.spaceKeyIconColor,
                    )
                }
            } else if (key is Key.Action.SimpleSpace) {
                // Simple space character without icons
                Text(
                    text = "␣",
                    color = colors.actionKeyIconColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Normal,
                )
            } else if (key is Key.Action.Shift) {
                // Show shift icon with appropriate state - tinted with colorFilter
                Image(
                    painter = painterResource(id = R.drawable.shift),
                    contentDescription = "Shift",
                    modifier = Modifier.size(24.dp),
                    colorFilter =
                        ColorFilter.tint(
                            if (isShiftActive) colors.accentColor else colors.actionKeyIconColor,
                        ),
                )
            } else if (key is Key.Action.SwitchToNumbers) {
                // Show "123"
                Text(
                    text = "123",
                    color = colors.actionKeyTextColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else if (key is Key.Action.SwitchToLetters) {
                // Show "←" in numbers mode (back button), "ABC" in other modes
                if (currentMode == KeyboardMode.NUMBERS) {
                    // A fixed white arrow is drawn here, not a theme colour, because this key sits
                    // on the accent background chosen earlier for NUMBERS mode, in both themes.
                    Text(
                        text = "←",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    // In every mode other than NUMBERS, including a null mode, the same key reads
                    // "ABC" on the action-key background.
                    Text(
                        text = "ABC",
                        color = colors.actionKeyTextColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            } else if (key is Key.Action.SwitchToSymbols) {
                // Show "#+="
                Text(
                    text = "#+=",
                    color = colors.actionKeyTextColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else if (key is Key.Action.SwitchLanguage || key is Key.Action.SwitchLanguageNumeric) {
                // Globe symbol for language switching
                Icon(
                    imageVector = androidx.compose.material.icons.Icons.Default.Language,
                    contentDescription = "Switch Language",
                    modifier = Modifier.size(24.dp),
                    tint = colors.actionKeyIconColor,
                )
            } else if (isSymbolTab) {
                // Symbol tab: label with an underline when selected
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // isSymbolTab is a plain Boolean, so the compiler cannot narrow key from it
                    // and an explicit cast is needed. After the cast, key is smart-cast, so the
                    // isSelected reads below need no further cast.
                    Text(
                        text = (key as Key.SymbolTab).displayText,
                        color =
                            if (key.isSelected) {
                                // The selected and unselected colours come from the theme, so the
                                // tab label follows dark mode.
                                colors.symbolTabSelectedColor
                            } else {
                                // Unselected tabs also use normal weight, while the selected one
                                // uses medium.
                                colors.symbolTabUnselectedColor
                            },
                        fontSize = 14.sp,
                        fontWeight = if (key.isSelected) FontWeight.Medium else FontWeight.Normal,
                        fontFamily = keyboardFont,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                    // Only the selected tab gets the 24 by 2.dp underline, so the underline alone
                    // marks the chosen tab besides the colour and weight.
                    if (key.isSelected) {
                        // The underline takes the selected text colour, so label and bar match.
                        Box(
                            modifier =
                                Modifier
                                    .width(24.dp)
                                    .height(2.dp)
                                    .background(
                                        colors.symbolTabSelectedColor,
                                        RoundedCornerShape(1.dp),
                                    ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Height of the wide upper part of the popup, which holds the large preview character.
 */
val KeyPopupBubbleBubbleHeight = 45.dp

/**
 * Height of the neck joining the upper bubble to the key-sized lower part; the same value sets the
 * popup's upward shift and the curve depth in the drawing.
 */
val KeyPopupBubbleConnectionHeight = 6.dp

/**
 * Draws the key preview. Width is twice the key width but at least 64.dp, e.g. a 36.dp key gives
 * 72.dp and a 30.dp key gives 64.dp. Height is 45.dp plus the key height plus 6.dp, e.g. 99.dp for
 * a 48.dp key. The lower part is exactly key-sized and, when positioned here, lands over the key
 * itself. With positionInPopup set, no offset or z-order is applied and the caller places the
 * bubble.
 */
@Composable
fun KeyPopupBubble(
    displayText: String,
    offset: Offset,
    buttonWidth: Float,
    buttonHeight: Float,
    keyboardFont: FontFamily,
    isShiftActive: Boolean = false,
    shiftDisplay: String? = null,
    longPressOutput: String? = null,
    isDarkMode: Boolean = false,
    positionInPopup: Boolean = false,
) {
    // Get theme colors
    val colors = KeyboardTheme.getColors(isDarkMode)

    // Convert button size from pixels to dp
    val density = LocalDensity.current
    // The incoming size is in pixels, as measured by layout, and is converted with the current
    // density, e.g. 132 px at density 2.75 is 48.dp.
    val buttonWidthDp = with(density) { buttonWidth.toDp() }
    val buttonHeightDp = with(density) { buttonHeight.toDp() }

    // Popup width is 2x button width, minimum 64dp
    val popupWidth = (buttonWidthDp * 2f).coerceAtLeast(64.dp)

    // The upper part has a fixed height, while the lower part copies the key's own height.
    val topSectionHeight = KeyPopupBubbleBubbleHeight
    val bottomSectionHeight = buttonHeightDp

    // Connection piece below the popup bubble
    val connectionBubbleHeight = KeyPopupBubbleConnectionHeight

    // For example, 45.dp plus a 48.dp key plus 6.dp gives 99.dp.
    val totalHeight = topSectionHeight + bottomSectionHeight + connectionBubbleHeight

    val sizeModifier = Modifier.size(popupWidth, totalHeight)

    // The offset lambda runs at placement, so a new anchor only moves the bubble and does not
    // recompose it.
    val positionModifier =
        if (!positionInPopup) {
            Modifier
                .offset {
                    // x centres the bubble on the anchor, and y lifts it by the upper part plus
                    // the neck, so the lower part begins at the anchor's y. For example, at
                    // density 2 with anchor (300, 500) and a 72.dp width: x = 300 - 72 = 228 and y
                    // = 500 - 102 = 398.
                    IntOffset(
                        x = (offset.x - popupWidth.toPx() / 2).toInt(),
                        y = (offset.y - (topSectionHeight + connectionBubbleHeight).toPx()).toInt(),
                    )
                }
                .zIndex(100f)
        } else {
            // Without the offset and zIndex, the bubble is laid out wherever its parent puts it.
            Modifier
        }

    Box(
        modifier = sizeModifier.then(positionModifier),
    ) {
        // Background with custom shape: rounded top, small connection at bottom
        Canvas(modifier = Modifier.fillMaxSize()) {
            // These values are pixels of the Box set above, so width is the popup width and height
            // the full total height.
            val width = size.width
            val height = size.height
            // keyWidth is the pixel width of the lower part, which is the key's own width.
            val keyWidth = buttonWidthDp.toPx()
            val bubbleHeight = topSectionHeight.toPx()
            val cornerRadius = 6.dp.toPx()
            // The lower part gets tighter 3.dp corners than the 6.dp corners of the upper bubble.
            val smallArrowRadius = 3.dp.toPx() // Small radius for connection at bottom
            val connectionHeight = KeyPopupBubbleConnectionHeight.toPx()
            val connectionWidth = 6.dp.toPx()

            // Calculate where the bottom connection is (centered relative to popup)
            val arrowBaseCenter = width / 2f
            // The lower part is centred under the bubble and spans exactly the key width, e.g.
            // width 144 px and key 72 px give edges at 36 and 108 px.
            val arrowLeftX = arrowBaseCenter - keyWidth / 2f
            val arrowRightX = arrowBaseCenter + keyWidth / 2f

            // The outline is one closed clockwise path: the upper rounded rectangle, a curved neck
            // on each side, and the key-sized lower part with small rounded corners. The same path
            // is then used for the shadow, the fill and the border.
            val path = Path()

            // Start from top-left, going clockwise
            // Move to start of rounded corner at top-left
            path.moveTo(cornerRadius, 0f)

            // Top edge
            path.lineTo(width - cornerRadius, 0f)

            // Top-right corner (rounded)
            path.arcTo(Rect(width - cornerRadius * 2, 0f, width, cornerRadius * 2), -90f, 90f, false)

            // Right edge down to bottom of bubble
            path.lineTo(width, bubbleHeight - cornerRadius)

            // Bottom-right corner (rounded) - joins with arrow
            path.arcTo(
                Rect(width - cornerRadius * 2, bubbleHeight - cornerRadius * 2, width, bubbleHeight),
                0f,
                90f,
                false,
            )

            // Bottom edge to arrow position
            path.lineTo(arrowRightX + connectionWidth, bubbleHeight)

            // Right arrow curve
            path.quadraticBezierTo(
                arrowRightX + connectionWidth / 2f,
                bubbleHeight + connectionHeight / 2f,
                arrowRightX,
                bubbleHeight + connectionHeight,
            )

            // Right side of the bottom part
            path.lineTo(arrowRightX, height - smallArrowRadius)

            // Bottom-right corner of the bottom part
            path.arcTo(
                Rect(
                    arrowRightX - smallArrowRadius * 2,
                    height - smallArrowRadius * 2,
                    arrowRightX,
                    height,
                ),
                0f,
                90f,
                false,
            )

            // Bottom edge of the key-sized part, stopping where the lower-left corner arc begins.
            path.lineTo(arrowLeftX + smallArrowRadius, height)

            // This arc sweeps from 90° through 180°, which turns the bottom edge into the left
            // side of the lower part.
            path.arcTo(
                Rect(
                    arrowLeftX,
                    height - smallArrowRadius * 2,
                    arrowLeftX + smallArrowRadius * 2,
                    height,
                ),
                90f,
                90f,
                false,
            )

            // Arrow left curve up to left edge
            path.lineTo(arrowLeftX, bubbleHeight + connectionHeight)

            // This mirrors the right neck curve: its control point lies half a neck width outward
            // and half the neck height up, so the side meets the bubble's bottom edge with a
            // concave curve instead of a sharp corner.
            path.quadraticBezierTo(
                arrowLeftX - connectionWidth / 2f,
                bubbleHeight + connectionHeight / 2f,
                arrowLeftX - connectionWidth,
                bubbleHeight,
            )

            // Bottom edge to rounded corner
            path.lineTo(cornerRadius, bubbleHeight)

            // Bottom-left corner (rounded)
            path.arcTo(Rect(0f, bubbleHeight - cornerRadius * 2, cornerRadius * 2, bubbleHeight), 90f, 90f, false)

            // Left edge up
            path.lineTo(0f, cornerRadius)

            // Top-left corner (rounded)
            path.arcTo(Rect(0f, 0f, cornerRadius * 2, cornerRadius * 2), 180f, 90f, false)

            // Closing the path finishes the top-left corner arc and makes one shape that can be
            // both filled and stroked.
            path.close()

            // Shadow layer, 1dp below the bubble so the background does not cover it
            translate(top = 1.dp.toPx()) {
                // Because the shadow is drawn before the fill, only the 1.dp sliver below the
                // lower edges stays visible.
                drawPath(
                    path = path,
                    color = colors.popupShadowColor,
                )
            }
            // Then draw background on top
            drawPath(
                path = path,
                color = colors.popupBackground,
            )

            // Draw border for depth and definition
            drawPath(
                path = path,
                color = colors.popupBorderColor,
                style = Stroke(width = 1.dp.toPx()),
            )
        }

        // Character in upper area
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Character display area - state-aware using shift state
            // longPressOutput takes precedence, then shiftDisplay, then displayText
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(topSectionHeight),
                contentAlignment = Alignment.Center,
            ) {
                // The precedence here is long-press output, then the shift form, then the plain
                // text. For example, with shift on and no shiftDisplay, "b" shows "B", while any
                // long-press output replaces both.
                val displayChar =
                    when {
                        longPressOutput != null -> longPressOutput
                        isShiftActive -> shiftDisplay ?: displayText.uppercase()
                        else -> displayText
                    }
                // At 26.sp, this enlarged copy of the character sits in the upper area, clear of
                // the finger on the key.
                Text(
                    text = displayChar,
                    color = colors.popupTextColor,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = keyboardFont,
                )
            }

            // Bottom area with the size of the key
            Box(
                modifier =
                    Modifier.size(buttonWidthDp, bottomSectionHeight),
                contentAlignment = Alignment.Center,
            ) {
                // Draw the output text - state-aware
                // longPressOutput takes precedence, then shiftDisplay, then displayText
                val displayChar =
                    when {
                        // The same precedence as the upper text is used, so both areas always show
                        // the same character.
                        longPressOutput != null -> longPressOutput
                        isShiftActive -> shiftDisplay ?: displayText.uppercase()
                        else -> displayText
                    }
                // The lower area repeats that character at 18.sp, close to the 20.sp key label,
                // over the key-sized part.
                Text(
                    text = displayChar,
                    color = colors.popupTextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = keyboardFont,
                )
            }
        }
    }
}
