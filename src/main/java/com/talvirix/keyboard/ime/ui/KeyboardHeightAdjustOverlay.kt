/*
 * Draws a dimmed layer over the keyboard area where the user picks a height tier by touching or
 * dragging on a vertical dotted track, with the tier name, a percent readout and Reset/Done
 * buttons. The overlay keeps no level of its own: the slider turns a touch's Y position into one
 * of KeyboardHeightConfig.displayTierLevels through resolveTierLevel and passes it to
 * onLevelChange. The highlighted dot, label and percent change only when the caller recomposes
 * with a new keyboardHeightLevel. Dot positions come from tierCenterOffsetPx, which uses the same
 * height and edge padding as the hit test, so touching a dot selects that dot's level.
 */
package com.talvirix.keyboard.ime.ui

import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.R
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
fun KeyboardHeightAdjustOverlay(
    keyboardHeightLevel: Int,
    onLevelChange: (Int) -> Unit,
    onReset: () -> Unit,
    onDone: () -> Unit,
    isDarkMode: Boolean,
    modifier: Modifier = Modifier
) {
    val colors = KeyboardTheme.getColors(isDarkMode)
    // Turns the level's scale factor into a whole percent for the badge; for example, a scale of
    // 1.1 would show as 110.
    val levelPercent = (KeyboardHeightConfig.levelToScale(keyboardHeightLevel) * 100f).roundToInt()
    val currentLocale = LocalContext.current
    // One font family serves every text in the overlay: the Uyghur family when the language
    // manager reports Uyghur, otherwise the other family.
    val fontFamily = if (LanguageManager.getInstance(currentLocale).isUyghur) ukijEkranFontFamily else alibabaHealthFontFamily
    // Remembered so the swallowing clickable below keeps the same interaction source across
    // recompositions; with indication set to null, tapping the backdrop shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // The backdrop fills all available space and is darker in dark mode, 0.52 against 0.36 alpha,
    // so the light-colored texts stay readable.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = if (isDarkMode) 0.52f else 0.36f))
            // Swallows taps so they do not reach the keyboard beneath.
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {}
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // A thin accent outline drawn over the dim backdrop to frame the adjustable area.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .border(
                    width = 1.5.dp,
                    color = colors.accentColor.copy(alpha = 0.82f),
                    shape = RoundedCornerShape(2.dp)
                )
        )

        KeyboardHeightTierSlider(
            level = keyboardHeightLevel,
            colors = colors,
            isDarkMode = isDarkMode,
            onLevelChange = onLevelChange,
            modifier = Modifier.align(Alignment.Center)
        )

        // Tier name at the right edge, colored with the key background so it stands out against
        // the dark backdrop.
        Text(
            text = keyboardHeightTierLabel(keyboardHeightLevel),
            color = colors.keyBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = fontFamily,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 18.dp)
        )

        // Percent badge in the top-left corner. The outer padding places the chip, the background
        // draws it, and the inner padding spaces the text inside it.
        Text(
            text = stringResource(R.string.keyboard_height_adjust_level, levelPercent),
            color = colors.keyBackground,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fontFamily,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 10.dp, top = 8.dp)
                .background(Color.Black.copy(alpha = 0.22f), RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp)
        )

        // Each button takes weight(1f), so the two split the row's width equally after the 10dp
        // gap.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reset uses a neutral key-colored gradient so it reads as secondary to Done.
            KeyboardHeightActionButton(
                text = stringResource(R.string.keyboard_height_adjust_reset),
                fontFamily = fontFamily,
                textColor = colors.keyTextColor,
                backgroundBrush = Brush.horizontalGradient(
                    listOf(
                        colors.keyBackground.copy(alpha = if (isDarkMode) 0.96f else 0.98f),
                        colors.symbolTabContainerBg.copy(alpha = if (isDarkMode) 0.95f else 0.98f)
                    )
                ),
                borderColor = colors.toolPanelDividerColor.copy(alpha = if (isDarkMode) 0.62f else 0.88f),
                onClick = onReset,
                modifier = Modifier.weight(1f)
            )

            // Done uses an accent gradient with white text as the primary action.
            KeyboardHeightActionButton(
                text = stringResource(R.string.keyboard_height_adjust_done),
                fontFamily = fontFamily,
                textColor = Color.White,
                backgroundBrush = Brush.horizontalGradient(
                    listOf(
                        colors.accentColor.copy(alpha = if (isDarkMode) 0.98f else 1f),
                        colors.candidateTextSelectedColor.copy(alpha = if (isDarkMode) 0.84f else 0.9f)
                    )
                ),
                borderColor = colors.accentColor.copy(alpha = if (isDarkMode) 0.48f else 0.32f),
                onClick = onDone,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun KeyboardHeightTierSlider(
    level: Int,
    colors: KeyboardColors,
    isDarkMode: Boolean,
    onLevelChange: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val levels = KeyboardHeightConfig.displayTierLevels
    // The level is clamped before lookup. If the clamped value is not one of the display tiers,
    // indexOf gives -1 and the first dot is highlighted instead.
    val selectedIndex = levels.indexOf(KeyboardHeightConfig.clampLevel(level)).takeIf { it >= 0 } ?: 0
    // Stays zero until the first layout pass, and touches are ignored while the height is zero.
    // Dot placement falls back to 188dp until then.
    var sliderSize by remember { mutableStateOf(IntSize.Zero) }
    // Stops repeated callbacks while a finger moves inside one tier. It is cleared between
    // gestures, so a new press always reports its level, even when that level is unchanged.
    var lastReportedLevel by remember { mutableStateOf<Int?>(null) }
    val density = LocalDensity.current

    Box(
        modifier = modifier
            .width(46.dp)
            .height(188.dp)
            .onGloballyPositioned { coordinates ->
                sliderSize = coordinates.size
            }
            .pointerInteropFilter { event ->
                if (sliderSize.height <= 0) return@pointerInteropFilter false
                // Comes to 14dp because max(5dp, 14dp) is 14dp. This matches the padding used to
                // place the dots, so the hit zones line up with the drawn dots.
                val edgePaddingPx = with(density) { max(10.dp.toPx() / 2f, 14.dp.toPx()) }
                val resolvedLevel = resolveTierLevel(
                    localY = event.y,
                    sliderHeightPx = sliderSize.height,
                    levels = levels,
                    topPaddingPx = edgePaddingPx,
                    bottomPaddingPx = edgePaddingPx
                )
                // Only down and move report levels. Other actions, such as a second pointer,
                // report nothing and leave the dedupe state as it is.
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_MOVE -> {
                        if (lastReportedLevel != resolvedLevel) {
                            lastReportedLevel = resolvedLevel
                            onLevelChange(resolvedLevel)
                        }
                    }
                    // Ending the gesture in any of these ways clears the last reported level.
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_OUTSIDE -> {
                        lastReportedLevel = null
                    }
                }
                // Every event is consumed once the slider has a size. Returning true for the down
                // event keeps the rest of the gesture coming to this filter, so drags are tracked.
                true
            },
        contentAlignment = Alignment.Center
    ) {
        val trackWidth = 34.dp
        val selectedDotSize = 10.dp
        val inactiveDotSize = 5.dp
        // Uses the measured height when known, otherwise the declared 188dp, so the dots can be
        // placed on the first frame.
        val trackHeightPx = if (sliderSize.height > 0) sliderSize.height.toFloat() else with(density) { 188.dp.toPx() }
        val edgePaddingPx = with(density) { max(selectedDotSize.toPx() / 2f, 14.dp.toPx()) }

        // The 34dp track sits inside the 46dp touch area. Its 17dp corner radius is half its
        // width, which gives it a pill shape.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(trackWidth)
                .clip(RoundedCornerShape(17.dp))
                .background(colors.accentColor.copy(alpha = if (isDarkMode) 0.90f else 0.86f))
                .border(
                    width = 1.2.dp,
                    color = colors.toolPanelDividerColor.copy(alpha = 0.50f),
                    shape = RoundedCornerShape(17.dp)
                )
                .shadow(
                    elevation = 4.dp,
                    shape = RoundedCornerShape(17.dp),
                    clip = false
                )
        )

        // Only the index matters here. Position and highlight depend on the index, not on the
        // level value at that index.
        levels.forEachIndexed { index, _ ->
            val centerOffsetPx = tierCenterOffsetPx(
                index = index,
                count = levels.size,
                heightPx = trackHeightPx,
                topPaddingPx = edgePaddingPx,
                bottomPaddingPx = edgePaddingPx
            )
            // Exactly one dot is drawn larger and fully opaque. The others stay small and faint.
            val isSelected = index == selectedIndex
            Box(
                modifier = Modifier
                    .size(if (isSelected) selectedDotSize else inactiveDotSize)
                    .offset { IntOffset(x = 0, y = centerOffsetPx) }
                    .clip(CircleShape)
                    .background(
                        if (isSelected) colors.keyBackground else colors.keyBackground.copy(alpha = 0.28f)
                    )
                    .then(
                        if (isSelected) {
                            // Only the selected dot gets an outline and a small shadow, which lift
                            // it above the track.
                            Modifier
                                .border(
                                    width = 0.8.dp,
                                    color = colors.toolPanelDividerColor.copy(alpha = 0.68f),
                                    shape = CircleShape
                                )
                                .shadow(
                                    elevation = 2.dp,
                                    shape = CircleShape,
                                    clip = false
                                )
                        } else {
                            Modifier
                        }
                    )
            )
        }
    }
}

@Composable
private fun KeyboardHeightActionButton(
    text: String,
    fontFamily: FontFamily,
    textColor: Color,
    backgroundBrush: Brush,
    borderColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .background(backgroundBrush)
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(22.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = fontFamily
        )
    }
}

/**
 * Only the clamped levels -20, -10, 10 and 20 have their own names. Every other value, 0 included,
 * shows the normal label.
 */
@Composable
private fun keyboardHeightTierLabel(level: Int): String {
    return when (KeyboardHeightConfig.clampLevel(level)) {
        -20 -> stringResource(R.string.keyboard_height_tier_lowest)
        -10 -> stringResource(R.string.keyboard_height_tier_lower)
        10 -> stringResource(R.string.keyboard_height_tier_higher)
        20 -> stringResource(R.string.keyboard_height_tier_highest)
        else -> stringResource(R.string.keyboard_height_tier_normal)
    }
}

/**
 * Maps a touch Y to the nearest tier, with the first list entry at the top. For example, with a
 * height of 400px, padding of 40px and five levels, the usable height is 320. Y=130 gives a ratio
 * of 90/320 = 0.28, times 4 is 1.125, which rounds to index 1. A one-element list always returns
 * that element.
 */
private fun resolveTierLevel(
    localY: Float,
    sliderHeightPx: Int,
    levels: List<Int>,
    topPaddingPx: Float,
    bottomPaddingPx: Float
): Int {
    val lastIndex = (levels.size - 1).coerceAtLeast(0)
    if (lastIndex == 0) return levels.first()

    // Kept at least 1 so the ratio below never divides by zero when the paddings use up the whole
    // height.
    val usableHeight = (sliderHeightPx.toFloat() - topPaddingPx - bottomPaddingPx).coerceAtLeast(1f)
    // Touches inside the top or bottom padding clamp to the first or last tier, which keeps the
    // ratio between 0 and 1.
    val clampedY = localY.coerceIn(topPaddingPx, sliderHeightPx.toFloat() - bottomPaddingPx)
    val ratio = (clampedY - topPaddingPx) / usableHeight
    // Rounding picks the nearest dot, so each tier owns the band halfway to each of its neighbors.
    val index = (ratio * lastIndex).roundToInt().coerceIn(0, lastIndex)
    return levels[index]
}

/**
 * Gives a dot's vertical offset from the slider's center, because the parent centers its children.
 * For example, with a height of 400px, padding of 40px and five dots, the step is 80. Index 0 sits
 * at Y=40, an offset of -160, and index 4 sits at Y=360, an offset of +160.
 */
private fun tierCenterOffsetPx(
    index: Int,
    count: Int,
    heightPx: Float,
    topPaddingPx: Float,
    bottomPaddingPx: Float
): Int {
    // A single dot, or none, stays at the center with no offset.
    if (count <= 1) return 0
    val usableHeight = (heightPx - topPaddingPx - bottomPaddingPx).coerceAtLeast(1f)
    val step = usableHeight / (count - 1)
    val centerY = topPaddingPx + index * step
    // Subtracting half the height turns a top-based Y into an offset from the center.
    return (centerY - heightPx / 2f).roundToInt()
}
