/*
 * Draws and manages the floating translation overlay: a draggable ball, a radial quick-action menu
 * that fans out from it, and a full-screen popup that shows source text, its translation or an
 * error. OverlayWindowController adds each piece as a separate ComposeView window through
 * WindowManager. It keeps the shared state (loading, menu expanded, side, origin, popup state,
 * speaking flags) in Compose MutableStates that the composables read, so writing a value
 * recomposes the matching window. Touches on the ball come through BallTouchListener. A tap goes
 * to expandMenu or collapseMenu, and a drag moves the window and, on release, reports both the
 * snapped position and the raw drop point through the constructor callbacks.
 */
package com.talvirix.keyboard.overlay

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.talvirix.keyboard.R
import com.talvirix.keyboard.extensions.isChineseText
import com.talvirix.keyboard.ui.components.KatipToast
import com.talvirix.keyboard.ui.components.forTranslationText
import com.talvirix.keyboard.ui.components.rememberCandidatePinyinEnabled
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Used both as the composable size of the ball and, converted to pixels, as the size of its
 * window, so the window and its content stay the same size.
 */
private const val BALL_SIZE_DP = 40
/**
 * Side of the square menu box and of its window; every item is clamped to stay inside it.
 */
private const val QUICK_ACTION_MENU_SIZE_DP = 232
/**
 * Diameter of each menu item; half of it in pixels converts an item centre into its top-left
 * offset.
 */
private const val QUICK_ACTION_ITEM_SIZE_DP = 40
/**
 * Distance from the menu box's ball-side edge to the origin, giving the items room to spread
 * towards the other side.
 */
private const val QUICK_ACTION_ORIGIN_SIDE_INSET_DP = 30
/**
 * Gap kept between an item's edge and the menu box's edge after clamping.
 */
private const val QUICK_ACTION_EDGE_SAFE_MARGIN_DP = 5
private const val QUICK_ACTION_VERTICAL_SAFE_EXTRA_RATIO = 0.6f
private const val BALL_TOP_INSET_RATIO = 0.12f
private const val BALL_BOTTOM_INSET_RATIO = 0.4f
private const val BALL_BOTTOM_STICKY_TOLERANCE_RATIO = 1.6f
private const val BALL_RELEASE_EDGE_CENTERING_TOLERANCE_RATIO = 0.2f
/**
 * Shared by the menu animation and the delayed window removal in collapseMenu, so the window is
 * removed only after the items have finished retracting.
 */
private const val QUICK_ACTION_ANIM_DURATION_MS = 260

/**
 * Makes the wrapped content lay out left-to-right whatever the device locale, so Start alignment
 * inside the ball and menu windows matches the left-based window coordinates that the controller
 * computes.
 */
@Composable
private fun OverlayForceLtrLayout(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        content()
    }
}

/**
 * When the menu is open the ball shows a close icon instead of its image. While loading, a
 * translucent veil and a small spinner are drawn over whichever of the two is showing.
 */
@Composable
internal fun FloatingBallContent(
    isLoading: Boolean,
    isExpanded: Boolean,
) {
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier =
            Modifier.size(BALL_SIZE_DP.dp)
                .border(2.dp, Color(0xFFE6E6E6), shape)
                .clip(shape)
                .shadow(6.dp, shape)
                .background(Color.White, shape),
        contentAlignment = Alignment.Center,
    ) {
        // isExpanded is the controller's menuExpanded state, so the ball becomes the visual close
        // control while the menu is fanned out around it.
        if (isExpanded) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(R.string.overlay_action_close),
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF444444),
            )
        } else {
            Image(
                painter = painterResource(R.drawable.floating_ball),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(2.dp),
                contentScale = ContentScale.Crop,
            )
        }
        // Later Box children draw above earlier ones, so the veil and spinner cover the icon or
        // image rather than sitting behind it.
        if (isLoading) {
            Box(
                modifier =
                    Modifier.fillMaxSize()
                        .background(Color(0x88FFFFFF)),
            )
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color(0xFF4C8BF5),
                strokeWidth = 2.dp,
            )
        }
    }
}

/**
 * Full-screen popup body. A dim scrim closes the popup on tap, and a centred card shows the
 * loading, result or error state. A null state draws nothing.
 */
@Composable
fun OverlayPopupContent(
    state: OverlayPopupState?,
    sourceSpeaking: Boolean,
    targetSpeaking: Boolean,
    onSpeakSource: (String, Int) -> Unit,
    onSpeakTarget: (String, Int) -> Unit,
    onClose: () -> Unit,
) {
    // hidePopup sets the state to null before removing the window, so a recomposition during
    // removal renders empty instead of touching a stale state.
    state ?: return

    // One interaction source serves both the scrim and the card; both use no indication, so taps
    // show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val context = LocalContext.current
    val showCandidatePinyin = rememberCandidatePinyinEnabled()

    Box(
        modifier =
            Modifier.fillMaxSize()
                .background(Color(0x66000000))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClose,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // 使用 BoxWithConstraints 获取屏幕高度，用于限制弹框最大高度（50%）
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Caps the card at half of the available height. With 800dp available, for example,
            // the card can grow to at most 400dp and its sections scroll beyond that.
            val maxCardHeight = maxHeight * 0.5f

            // The card's empty clickable consumes taps on the card, so they never reach the
            // scrim's onClose and only taps outside the card close the popup.
            Card(
                modifier =
                    Modifier.padding(horizontal = 24.dp)
                        .heightIn(max = maxCardHeight)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = {},
                        ),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        IconButton(onClick = onClose) {
                            Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                        }
                    }

                    // In Result, both text columns use weight(1f, fill = false). When the card
                    // hits its height cap they share the leftover height and each scrolls on its
                    // own; when the text is short they shrink to fit it. In Loading, the source
                    // column has no weight.
                    when (state) {
                        is OverlayPopupState.Loading -> {
                            // 原文区域滚动
                            Column(
                                modifier =
                                    Modifier.fillMaxWidth()
                                        .verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // 原文区域
                                SourceTextBlock(
                                    text = state.sourceText,
                                    showCandidatePinyin = showCandidatePinyin,
                                )
                            }

                            // 加载区域
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Spinner beside the loading label; it has no progress value, so
                                // it spins until the state changes.
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                )
                                Text(
                                    text = stringResource(R.string.overlay_popup_loading),
                                    color = Color(0xFF666666),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }

                        is OverlayPopupState.Result -> {
                            // 原文区域（可独立滚动）
                            Column(
                                modifier =
                                    Modifier.fillMaxWidth()
                                        .weight(1f, fill = false)
                                        .verticalScroll(rememberScrollState()),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // Source text comes from the same state object as the record id
                                // passed to onSpeakSource, so playback always refers to the record
                                // that is shown.
                                SourceTextBlock(
                                    text = state.sourceText,
                                    showCandidatePinyin = showCandidatePinyin,
                                )
                            }

                            // 原文操作按钮
                            ActionRow(
                                onSpeak = { onSpeakSource(state.sourceText, state.recordId) },
                                onCopy = {
                                    copyToClipboard(
                                        context = context,
                                        text = state.sourceText,
                                    )
                                },
                                isSpeaking = sourceSpeaking,
                            )

                            // Separates the source text and its actions from the translation
                            // below.
                            HorizontalDivider(color = Color(0xFFE6E6E6))

                            // 翻译文本区域（可独立滚动）
                            Column(
                                modifier =
                                    Modifier.fillMaxWidth()
                                        .weight(1f, fill = false)
                                        .verticalScroll(rememberScrollState()),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The translated text uses a heavier, larger style than the
                                // source, set in TargetTextBlock.
                                TargetTextBlock(
                                    text = state.translatedText,
                                    showCandidatePinyin = showCandidatePinyin,
                                )
                            }

                            // 翻译文本的操作按钮
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Copies the translation; copyToClipboard returns without copying
                                // or showing a toast when the text is blank.
                                IconButton(onClick = { copyToClipboard(context, state.translatedText) }) {
                                    Icon(
                                        imageVector = Icons.Filled.ContentCopy,
                                        contentDescription = null,
                                    )
                                }
                                // Disabled while targetSpeaking is true, so repeated taps cannot
                                // start playback again until the player's completion callback
                                // clears the flag in the controller.
                                IconButton(
                                    onClick = { onSpeakTarget(state.translatedText, state.recordId) },
                                    enabled = !targetSpeaking,
                                ) {
                                    // The spinner replaces the speaker icon for as long as the
                                    // translation is being played.
                                    if (targetSpeaking) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(18.dp),
                                            strokeWidth = 2.dp,
                                        )
                                    } else {
                                        // Speaker image for the translation, labelled for
                                        // accessibility with the same speak string as the source
                                        // button.
                                        Image(
                                            painter = painterResource(R.drawable.campaign),
                                            contentDescription =
                                                stringResource(R.string.overlay_action_speak),
                                            modifier = Modifier.size(20.dp),
                                        )
                                    }
                                }
                            }
                        }

                        is OverlayPopupState.Error -> {
                            // 错误消息区域可滚动
                            Column(
                                modifier =
                                    Modifier.fillMaxWidth()
                                        .verticalScroll(rememberScrollState()),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The error message is shown as given in the state, inside a
                                // scroll column so long messages stay within the capped card.
                                Text(
                                    text = state.message,
                                    color = Color(0xFF333333),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
            } // Card
        }
    }
}

/**
 * Radial menu laid out inside a square box. A single progress value from 0 to 1 moves every item
 * from the origin out to its offset and fades and scales it in. Items are mirrored horizontally
 * when opening to the left and are clamped so they stay fully inside the box.
 */
@Composable
private fun QuickActionMenuContent(
    expanded: Boolean,
    openToLeft: Boolean,
    origin: IntOffset,
    onCenterClick: () -> Unit,
    onActionClick: (FloatingBallQuickAction) -> Unit,
) {
    // Animates towards 1 when expanded and back to 0 when collapsed, over the same duration that
    // collapseMenu waits before removing the window.
    val progress by
        animateFloatAsState(
            targetValue = if (expanded) 1f else 0f,
            animationSpec =
                tween(
                    durationMillis = QUICK_ACTION_ANIM_DURATION_MS,
                    easing = FastOutSlowInEasing,
                ),
            label = "overlayQuickAction",
        )
    val density = LocalDensity.current
    // Pixel sizes are derived from the current density so they match the window size that the
    // controller computes from displayMetrics.
    val menuSizePx = with(density) { QUICK_ACTION_MENU_SIZE_DP.dp.toPx().roundToInt() }
    val itemHalfPx = with(density) { (QUICK_ACTION_ITEM_SIZE_DP.dp.toPx() / 2f).roundToInt() }
    val edgeSafeMarginPx = with(density) { QUICK_ACTION_EDGE_SAFE_MARGIN_DP.dp.toPx().roundToInt() }
    val interactionSource = remember { MutableInteractionSource() }
    // Built once and kept across recompositions; only the progress, side and origin change from
    // frame to frame.
    val actions =
        remember {
            // Offsets are in dp from the origin for a menu opening to the right, where negative y
            // is upwards. The four items form an arc: one above, two to the side and one below.
            listOf(
                QuickActionUiItem(
                    action = FloatingBallQuickAction.OPEN_MAIN_APP,
                    icon = QuickActionIcon.Drawable(R.drawable.ic_launcher),
                    labelRes = R.string.app_name,
                    offsetXDp = 6,
                    offsetYDp = (-64),
                ),
                QuickActionUiItem(
                    action = FloatingBallQuickAction.OPEN_TRANSLATE,
                    icon = QuickActionIcon.Vector(Icons.Filled.Translate),
                    labelRes = R.string.translate,
                    offsetXDp = 56,
                    offsetYDp = (-24),
                ),
                QuickActionUiItem(
                    action = FloatingBallQuickAction.OPEN_KEYBOARD_SETTINGS,
                    icon = QuickActionIcon.Vector(Icons.Filled.Settings),
                    labelRes = R.string.keyboard_settings_title,
                    offsetXDp = 56,
                    offsetYDp = 24,
                ),
                QuickActionUiItem(
                    action = FloatingBallQuickAction.CLOSE_MENU,
                    icon = QuickActionIcon.Vector(Icons.Filled.Close),
                    labelRes = R.string.overlay_action_close,
                    offsetXDp = 6,
                    offsetYDp = 62,
                ),
            )
        }
    // Same size as the menu window, so the absolute offsets below are window coordinates.
    Box(
        modifier = Modifier.size(QUICK_ACTION_MENU_SIZE_DP.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // 圆心的隐形按钮
        Box(
            modifier =
                Modifier.absoluteOffset {
                        // The menu window sits above the ball and takes its taps. This invisible
                        // hit box is centred on the origin (top-left at origin minus half an item,
                        // which equals half a ball since both are 40dp) and sized like the ball,
                        // so tapping the ball collapses the menu.
                        IntOffset(
                            x = origin.x - itemHalfPx,
                            y = origin.y - itemHalfPx,
                        )
                    }
                    .size(BALL_SIZE_DP.dp)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onCenterClick,
                    ),
        )
        // Each item is positioned independently from the shared progress, so all of them move in
        // step.
        actions.forEach { item ->
            val directionX = if (openToLeft) -1 else 1
            val targetOffsetX =
                with(density) { item.offsetXDp.dp.toPx().roundToInt() } *
                    directionX
            val targetOffsetY = with(density) { item.offsetYDp.dp.toPx().roundToInt() }
            // At progress 0 every item sits on the origin, hidden behind the ball; at progress 1
            // it reaches its full offset. Halfway, a 112px offset gives 56px.
            val animatedOffsetX = (targetOffsetX * progress).roundToInt()
            val animatedOffsetY = (targetOffsetY * progress).roundToInt()
            // 计算按钮的绝对位置
            val buttonCenterX = origin.x + animatedOffsetX
            val buttonCenterY = origin.y + animatedOffsetY
            // 边界保护，确保按钮在菜单内完全可见
            val safeMin = itemHalfPx + edgeSafeMarginPx
            val safeMax = menuSizePx - itemHalfPx - edgeSafeMarginPx
            val finalCenterX = buttonCenterX.coerceIn(safeMin, safeMax)
            val finalCenterY = buttonCenterY.coerceIn(safeMin, safeMax)
            Box(
                modifier =
                    Modifier
                        // 针对单个按钮设置绝对偏移（按钮左上角坐标）
                        .absoluteOffset {
                            // Converts the clamped centre back into the item's top-left corner.
                            IntOffset(
                                x = finalCenterX - itemHalfPx,
                                y = finalCenterY - itemHalfPx,
                            )
                        }
                        .size(QUICK_ACTION_ITEM_SIZE_DP.dp)
                        .graphicsLayer {
                            // Fades from invisible and grows from 80% to full size as progress
                            // goes from 0 to 1.
                            alpha = progress
                            val scale = 0.8f + 0.2f * progress
                            scaleX = scale
                            scaleY = scale
                        }
                        .shadow(4.dp, CircleShape)
                        .clip(CircleShape)
                        .background(Color(0xFF7A7A7A))
                        .clickable { onActionClick(item.action) },
                contentAlignment = Alignment.Center,
            ) {
                // Vector icons are tinted white; drawable icons keep their own colours and are
                // clipped to a circle.
                when (val icon = item.icon) {
                    is QuickActionIcon.Vector -> {
                        Icon(
                            imageVector = icon.imageVector,
                            contentDescription = stringResource(item.labelRes),
                            modifier = Modifier.size(17.dp),
                            tint = Color.White,
                        )
                    }
                    is QuickActionIcon.Drawable -> {
                        Image(
                            painter = painterResource(icon.resId),
                            contentDescription = stringResource(item.labelRes),
                            modifier = Modifier.size(20.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Speak and copy buttons for the source text. The speak button shows a spinner and is disabled
 * while isSpeaking is true.
 */
@Composable
private fun ActionRow(
    onSpeak: () -> Unit,
    onCopy: () -> Unit,
    isSpeaking: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabling while speaking keeps a second tap from starting another playback of the same
        // text.
        IconButton(onClick = onSpeak, enabled = !isSpeaking) {
            if (isSpeaking) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.campaign),
                    contentDescription = stringResource(R.string.overlay_action_speak),
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        // Copy goes through the onCopy callback, which the popup wires to copyToClipboard with the
        // source text.
        IconButton(onClick = onCopy) {
            Icon(imageVector = Icons.Filled.ContentCopy, contentDescription = null)
        }
    }
}

/**
 * Shows the source text in a direction chosen from its content, followed by a small gap before the
 * action row.
 */
@Composable
private fun SourceTextBlock(
    text: String,
    showCandidatePinyin: Boolean,
) {
    // isChineseText decides the direction. Text it classifies as Chinese is laid out
    // left-to-right; all other text is laid out right-to-left, so Start alignment places it
    // against the right edge.
    val isChinese = text.isChineseText()
    val textDirection = if (isChinese) LayoutDirection.Ltr else LayoutDirection.Rtl
    CompositionLocalProvider(LocalLayoutDirection provides textDirection) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The base style is adjusted by forTranslationText for this exact text and the pinyin
            // setting read in OverlayPopupContent.
            Text(
                text = text,
                color = Color(0xFF333333),
                fontWeight = FontWeight.Medium,
                style =
                    MaterialTheme.typography.bodyMedium.forTranslationText(
                        text = text,
                        usePinyinFont = showCandidatePinyin,
                    ),
            )
            Spacer(modifier = Modifier.height(6.dp)) // 增加原文与按钮之间的间距
        }
    }
}

/**
 * Same direction rule as SourceTextBlock, applied to the translation with a larger, bolder style
 * and no trailing spacer.
 */
@Composable
private fun TargetTextBlock(
    text: String,
    showCandidatePinyin: Boolean,
) {
    val isChinese = text.isChineseText()
    val textDirection = if (isChinese) LayoutDirection.Ltr else LayoutDirection.Rtl
    CompositionLocalProvider(LocalLayoutDirection provides textDirection) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF111111),
            fontWeight = FontWeight.SemiBold,
            style =
                MaterialTheme.typography.titleMedium.forTranslationText(
                    text = text,
                    usePinyinFont = showCandidatePinyin,
                ),
        )
    }
}

/**
 * Puts plain text on the system clipboard under the app's clipboard label, then shows a short
 * confirmation toast.
 */
private fun copyToClipboard(
    context: Context,
    text: String,
) {
    // Blank text is skipped entirely, so no empty clip is written and no success toast appears.
    if (text.isBlank()) return
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val label = context.getString(R.string.overlay_clipboard_label)
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    KatipToast.showShort(context, R.string.overlay_copy_success)
}

/**
 * The floating translate windows over other apps: the ball, the quick-action menu around it and
 * the translation popup. Each is a ComposeView in its own overlay window; the service is their
 * lifecycle, ViewModel store and saved-state owner, since a service has no activity to lend one.
 * Every window is not focusable, so the app underneath stays the active window the drop reads.
 */
class OverlayWindowController(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val viewModelStoreOwner: ViewModelStoreOwner,
    private val savedStateRegistryOwner: SavedStateRegistryOwner,
    private val onBallDrop: (Int, Int) -> Unit,
    private val onBallMoved: (Int, Int) -> Unit,
    private val onQuickAction: (FloatingBallQuickAction) -> Unit,
    private val audioPlayer: OverlayAudioPlayer,
) {
    /**
     * Window manager, density and pixel sizes are fixed when the controller is built; the menu and
     * ball pixel sizes match the dp sizes that the composables use.
     */
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val density = context.resources.displayMetrics.density
    private val ballSizePx = (BALL_SIZE_DP * density).roundToInt()
    private val menuSizePx = (QUICK_ACTION_MENU_SIZE_DP * density).roundToInt()

    /**
     * Each state is read inside a setContent block, so writing it recomposes the window that reads
     * it without re-adding that window.
     */
    private val ballLoading = mutableStateOf(false)
    private val menuExpanded = mutableStateOf(false)
    private val menuOpenToLeft = mutableStateOf(false)
    private val menuOrigin = mutableStateOf(IntOffset.Zero)
    private val popupState = mutableStateOf<OverlayPopupState?>(null)
    private val sourceSpeaking = mutableStateOf(false)
    private val targetSpeaking = mutableStateOf(false)

    /**
     * A null view means its window is not currently added. The show and hide methods check these
     * fields so a window is never added twice or removed when absent.
     */
    private var ballView: ComposeView? = null
    private var ballParams: WindowManager.LayoutParams? = null
    private var menuView: ComposeView? = null
    private var popupView: ComposeView? = null

    /**
     * Read from displayMetrics on every use rather than cached, so clamping uses the metrics
     * current at the time of each call.
     */
    private val screenWidth get() = context.resources.displayMetrics.widthPixels
    private val screenHeight get() = context.resources.displayMetrics.heightPixels

    /**
     * Places the ball at the given position or moves it there if it already exists. x is clamped
     * to the screen width; for example, with a 1080px width and an 80px ball, x = 1200 becomes
     * 1000.
     */
    fun showFloatingBall(x: Int, y: Int) {
        // The params object is created once and shared with BallTouchListener and expandMenu,
        // which read and mutate the same instance.
        val params = ballParams ?: overlayParams(ballSizePx, ballSizePx).also { ballParams = it }
        params.x = x.coerceIn(0, maxOf(0, screenWidth - ballSizePx))
        // y goes through the same OverlayBallPositioning.dragY used during drags, so a restored
        // position follows the same vertical rule as a dragged one.
        params.y = OverlayBallPositioning.dragY(y, screenHeight, ballSizePx)
        val view = ballView
        // When the view already exists, only its layout is updated; its content and touch listener
        // stay as they are.
        if (view != null) {
            windowManager.updateViewLayout(view, params)
            return
        }
        ballView = composeView {
            OverlayForceLtrLayout {
                FloatingBallContent(isLoading = ballLoading.value, isExpanded = menuExpanded.value)
            }
        }.also {
            // The listener is attached before addView, so the first touch on the new window is
            // already handled.
            it.setOnTouchListener(BallTouchListener())
            windowManager.addView(it, params)
        }
    }

    /**
     * The menu is removed first and immediately, without animation, so it does not outlive the
     * ball it surrounds.
     */
    fun hideFloatingBall() {
        removeMenu()
        ballView?.let { windowManager.removeView(it) }
        ballView = null
    }

    /**
     * Only flips the state; the ball window recomposes to show or hide its veil and spinner.
     */
    fun setBallLoading(loading: Boolean) {
        ballLoading.value = loading
    }

    /**
     * The popup fills the screen (a dim scrim that closes it on tap) with the card centred, so the
     * drop point does not place it; a popup already showing only takes the new state.
     */
    fun showOrUpdatePopup(x: Int, y: Int, state: OverlayPopupState) {
        // The state is written first, so an open popup recomposes with it; the early return below
        // then skips creating a second window.
        popupState.value = state
        if (popupView != null) return
        popupView = composeView {
            OverlayPopupContent(
                state = popupState.value,
                sourceSpeaking = sourceSpeaking.value,
                targetSpeaking = targetSpeaking.value,
                onSpeakSource = { text, recordId -> speak(text, recordId, sourceSpeaking) },
                onSpeakTarget = { text, recordId -> speak(text, recordId, targetSpeaking) },
                onClose = { hidePopup() },
            )
        }.also {
            // MATCH_PARENT in both directions makes the scrim cover the screen so that taps
            // anywhere outside the card reach onClose.
            windowManager.addView(
                it,
                overlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT),
            )
        }
    }

    /**
     * Stops playback and clears both speaking flags before removing the window, so the next popup
     * starts with enabled speak buttons. It is safe to call when no popup is showing.
     */
    fun hidePopup() {
        audioPlayer.stop()
        sourceSpeaking.value = false
        targetSpeaking.value = false
        popupState.value = null
        popupView?.let { windowManager.removeView(it) }
        popupView = null
    }

    /**
     * Removes the popup and then the ball (which also removes the menu), and releases the audio
     * player last, after hidePopup has already stopped it.
     */
    fun release() {
        hidePopup()
        hideFloatingBall()
        audioPlayer.release()
    }

    /**
     * Sets the given speaking flag before calling play; the callback passed to play clears the
     * same flag, so each button tracks only its own playback.
     */
    private fun speak(text: String, recordId: Int, speaking: MutableState<Boolean>) {
        speaking.value = true
        audioPlayer.play(text, recordId) { speaking.value = false }
    }

    /**
     * Opens the menu around the ball: the menu box is kept on screen, and the origin (the ball's
     * centre inside the box) sits QUICK_ACTION_ORIGIN_SIDE_INSET_DP from the side the ball is on,
     * so the items fan out towards the middle of the screen.
     */
    private fun expandMenu() {
        // Without ball params there is no ball position to anchor to, so nothing opens.
        val params = ballParams ?: return
        val centerX = params.x + ballSizePx / 2
        val centerY = params.y + ballSizePx / 2
        // The ball centre being on the right half opens the menu leftwards, towards the middle of
        // the screen.
        val openToLeft = centerX > screenWidth / 2
        val inset = (QUICK_ACTION_ORIGIN_SIDE_INSET_DP * density).roundToInt()
        // With density 2, a 1080px screen and the ball at x 1000, y 500: the centre is (1040,
        // 540), menuX = 1040 - (464 - 60) = 636 is clamped to 616, and menuY = 540 - 232 = 308.
        val menuX = (if (openToLeft) centerX - (menuSizePx - inset) else centerX - inset)
            .coerceIn(0, maxOf(0, screenWidth - menuSizePx))
        val menuY = (centerY - menuSizePx / 2).coerceIn(0, maxOf(0, screenHeight - menuSizePx))
        menuOpenToLeft.value = openToLeft
        // The origin is the ball centre relative to the menu window. Continuing the example, it is
        // (1040 - 616, 540 - 308) = (424, 232); clamping menuX moves the origin away from the
        // nominal inset.
        menuOrigin.value = IntOffset(centerX - menuX, centerY - menuY)
        // Any existing menu window is replaced instead of being stacked under a second one.
        menuView?.let { windowManager.removeView(it) }
        // Added collapsed and expanded once composed, so the items animate out of the ball.
        menuExpanded.value = false
        menuView = composeView {
            // Runs after the first composition, so the animation starts from progress 0 at the
            // origin and plays outwards instead of appearing already expanded.
            LaunchedEffect(Unit) { menuExpanded.value = true }
            OverlayForceLtrLayout {
                QuickActionMenuContent(
                    expanded = menuExpanded.value,
                    openToLeft = menuOpenToLeft.value,
                    origin = menuOrigin.value,
                    onCenterClick = { collapseMenu() },
                    onActionClick = { action ->
                        collapseMenu()
                        onQuickAction(action)
                    },
                )
            }
        }.also {
            // The menu window is added after the ball window, so it sits above the ball; its
            // centre hit box is why taps there collapse the menu.
            windowManager.addView(it, overlayParams(menuSizePx, menuSizePx).apply { x = menuX; y = menuY })
        }
    }

    /** The items animate back into the ball before the menu window goes. */
    private fun collapseMenu() {
        // Starts the retract animation at once; the window is removed only after the animation
        // duration.
        menuExpanded.value = false
        val view = menuView ?: return
        // On the delayed run, removal is skipped if the menu was reopened or replaced in the
        // meantime, so a quick collapse-then-expand does not close the new menu.
        view.postDelayed({ if (menuView === view && !menuExpanded.value) removeMenu() }, QUICK_ACTION_ANIM_DURATION_MS.toLong())
    }

    /**
     * Removes the menu at once with no animation. It also resets menuExpanded, so the ball
     * switches back from its close icon.
     */
    private fun removeMenu() {
        menuExpanded.value = false
        menuView?.let { windowManager.removeView(it) }
        menuView = null
    }

    /**
     * The owners are set before setContent and before addView; an overlay ComposeView has no
     * activity, so it finds these owners through its view tree when it is attached.
     */
    private fun composeView(content: @Composable () -> Unit) = ComposeView(context).apply {
        setViewTreeLifecycleOwner(lifecycleOwner)
        setViewTreeViewModelStoreOwner(viewModelStoreOwner)
        setViewTreeSavedStateRegistryOwner(savedStateRegistryOwner)
        setContent(content)
    }

    /**
     * Every overlay window is an application overlay positioned from the top-left via x and y.
     * FLAG_NOT_FOCUSABLE leaves key focus with the app underneath.
     */
    private fun overlayParams(width: Int, height: Int) = WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    /**
     * A tap toggles the quick menu. A drag moves the ball with the finger; on release the point
     * under the finger is the drop, and the ball sticks to the nearer side edge at the height
     * OverlayBallPositioning parks it.
     */
    private inner class BallTouchListener : View.OnTouchListener {
        /**
         * Movement smaller than the system touch slop in both axes counts as a tap, not a drag.
         */
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        /**
         * The finger's raw position and the window position at ACTION_DOWN; drag moves are applied
         * relative to these.
         */
        private var downRawX = 0f
        private var downRawY = 0f
        private var startX = 0
        private var startY = 0
        private var dragging = false

        /**
         * Consumes every event so the gesture stays with this listener from down to up.
         */
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // Without params there is no window position to update, so the event is not consumed.
            val params = ballParams ?: return false
            // These deltas are taken against the last recorded down point. At ACTION_DOWN they use
            // the previous gesture's values and are not used.
            val dx = (event.rawX - downRawX).roundToInt()
            val dy = (event.rawY - downRawY).roundToInt()
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downRawY = event.rawY
                    startX = params.x
                    startY = params.y
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Stays a possible tap until the finger passes the slop on either axis. After
                    // that, dragging stays true for the rest of the gesture even if the finger
                    // returns.
                    if (!dragging && abs(dx) < touchSlop && abs(dy) < touchSlop) return true
                    dragging = true
                    // Moves the window by the finger's delta from its start, with x clamped on
                    // screen and y passed through OverlayBallPositioning.dragY.
                    params.x = (startX + dx).coerceIn(0, maxOf(0, screenWidth - ballSizePx))
                    params.y = OverlayBallPositioning.dragY(startY + dy, screenHeight, ballSizePx)
                    windowManager.updateViewLayout(view, params)
                }
                MotionEvent.ACTION_UP -> {
                    if (!dragging) {
                        // A release without dragging is a tap, which toggles the menu instead of
                        // reporting a drop.
                        if (menuExpanded.value) collapseMenu() else expandMenu()
                        return true
                    }
                    dragging = false
                    val centerX = params.x + ballSizePx / 2
                    // Snaps to the nearer side: on a 1080px screen with an 80px ball, params.x 600
                    // puts the centre at 640, which is not below 540, so x becomes 1000.
                    params.x = if (centerX < screenWidth / 2) 0 else maxOf(0, screenWidth - ballSizePx)
                    // The final height comes from OverlayBallPositioning, given the dragged y and
                    // the finger's raw y at release.
                    params.y = OverlayBallPositioning.releasedYWithBottomSticky(
                        params.y, screenHeight, ballSizePx, event.rawY.roundToInt()
                    )
                    windowManager.updateViewLayout(view, params)
                    // onBallMoved receives the snapped window position, while onBallDrop receives
                    // the raw point under the finger, which can differ from where the ball ends
                    // up.
                    onBallMoved(params.x, params.y)
                    onBallDrop(event.rawX.roundToInt(), event.rawY.roundToInt())
                }
                // A cancelled gesture only clears dragging; the ball stays wherever the last move
                // left it, and nothing is reported.
                MotionEvent.ACTION_CANCEL -> dragging = false
            }
            return true
        }
    }
}
