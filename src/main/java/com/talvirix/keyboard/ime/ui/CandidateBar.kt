/*
 * Shows the input method's candidate strip: a Compose wrapper chooses between a dictionary-loading
 * bar and a 40dp row, then hands the candidates to classic Android views through AndroidView. Each
 * CandidateItem first becomes a NativeCandidateSpec holding its text, color, font and weight.
 * bindNativeCandidateBarRow then finds or creates a horizontal scroll view and a dismiss slot
 * inside the row, both tagged so later binds reuse them. The candidate TextViews are rebuilt only
 * when the count or child types change; otherwise they are rebound in place with fresh text,
 * styling and touch handlers. Clicks report each candidate's index in the original list, and on
 * the Chinese keyboard a pinyin popup floats above the bar.
 */
package com.talvirix.keyboard.ime.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Popup
import androidx.core.content.res.ResourcesCompat
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.engine.CandidateItem
import com.talvirix.keyboard.ime.model.KeyboardType

/**
 * While the dictionary loads, the loading bar replaces the candidates entirely, even if some are
 * present. onCandidateClick receives an index into state.candidates, not a position among the
 * visible views. showCandidatePinyin changes only font and weight, and only on the Chinese
 * keyboard.
 */
@Composable
fun CandidateBar(
    state: CandidateBarState,
    keyboardType: KeyboardType,
    isDarkMode: Boolean,
    onCandidateClick: (Int) -> Unit,
    onDismissClick: () -> Unit,
    showCandidatePinyin: Boolean = false,
    modifier: Modifier = Modifier
) {
    // With no candidates and no loading, the function returns before emitting any layout, so the
    // bar takes no height at all.
    if (!state.hasCandidates && !state.isChineseDictLoading) return

    val colors = KeyboardTheme.getColors(isDarkMode)

    // 加载中：候选条内只显示 loading
    if (state.isChineseDictLoading) {
        // Returning here also means the pinyin popup is never shown while loading.
        ChineseDictLoadingBar(colors = colors, modifier = modifier)
        return
    }

    // In this file only Uyghur selects right-to-left; it flips the scroll view and the candidate
    // container, and it sets the initial scroll position.
    val isUyghur = keyboardType == KeyboardType.UYGHUR
    val pinyinToShow = state.pinyinToShow
    val density = LocalDensity.current
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // 主内容：候选条与底部分隔线
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.candidateBarBackground)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The index is taken before any view work, so every spec keeps its place in
                // state.candidates; entry 0 is the one drawn in the selected color.
                val nativeCandidates = state.candidates.mapIndexed { index, item ->
                    item.toNativeSpec(
                        originalIndex = index,
                        keyboardType = keyboardType,
                        showPinyinFont = showCandidatePinyin,
                        normalTextColor = colors.candidateTextColor.toArgb(),
                        selectedTextColor = colors.candidateTextSelectedColor.toArgb()
                    )
                }

                // Pixel values are computed from the current density here so they can serve as
                // remember keys and be passed to the views, which work in pixels. The 10dp value
                // becomes the left and right padding of every candidate text, and the 2dp value
                // becomes the scroll view's right padding.
                val rowHorizontalPaddingPx = with(density) { 10.dp.roundToPx() }
                val itemEdgePaddingPx = with(density) { 2.dp.roundToPx() }
                val pressedCornerRadiusPx = with(density) { 5.dp.toPx() }
                val pressedShrinkPx = with(density) { 0.5f.dp.toPx() }
                // The pressed highlight is the selected text color at 18% opacity in dark mode and
                // 12% in light mode.
                val pressedFillColor = colors.candidateTextSelectedColor.copy(
                    alpha = if (isDarkMode) 0.18f else 0.12f
                ).toArgb()

                // The 0.5dp divider can round to zero on low-density screens: at density 0.75 it
                // is 0.375px, which rounds to 0 and is raised to 1 so the divider stays visible.
                val dismissSlotWidthPx = with(density) { 28.dp.roundToPx() }
                val dismissDividerWidthPx = with(density) { 0.5f.dp.roundToPx() }
                    .coerceAtLeast(1)

                // The factory runs when AndroidView first creates its view. It builds the empty
                // row and binds it immediately, so the first frame already holds the candidates.
                // Its keys match those of update, so both lambdas see the same inputs.
                val factory = remember(
                    nativeCandidates,
                    isUyghur,
                    rowHorizontalPaddingPx,
                    itemEdgePaddingPx,
                    pressedCornerRadiusPx,
                    pressedFillColor,
                    pressedShrinkPx,
                    colors,
                    dismissSlotWidthPx,
                    dismissDividerWidthPx,
                    onCandidateClick,
                    onDismissClick
                ) {
                    { viewContext: Context ->
                        createNativeCandidateBarRow(viewContext).apply {
                            bindNativeCandidateBarRow(
                                rowContainer = this,
                                candidates = nativeCandidates,
                                isUyghur = isUyghur,
                                itemHorizontalPaddingPx = rowHorizontalPaddingPx,
                                candidateTrailingPaddingPx = itemEdgePaddingPx,
                                cornerRadiusPx = pressedCornerRadiusPx,
                                pressedOverlayColor = pressedFillColor,
                                pressedTranslationYPx = pressedShrinkPx,
                                dismissTextColor = colors.toolbarIconColor.toArgb(),
                                dismissDividerColor = colors.candidateBarDividerColor.toArgb(),
                                dismissSlotWidthPx = dismissSlotWidthPx,
                                dismissDividerWidthPx = dismissDividerWidthPx,
                                onCandidateClick = onCandidateClick,
                                onDismissClick = onDismissClick
                            )
                        }
                    }
                }

                // A new update lambda is created whenever any key changes, including the click
                // callbacks. AndroidView then rebinds the existing row with the new list and
                // styling instead of building a fresh one.
                val update = remember(
                    nativeCandidates,
                    isUyghur,
                    rowHorizontalPaddingPx,
                    itemEdgePaddingPx,
                    pressedCornerRadiusPx,
                    pressedFillColor,
                    pressedShrinkPx,
                    colors,
                    dismissSlotWidthPx,
                    dismissDividerWidthPx,
                    onCandidateClick,
                    onDismissClick
                ) {
                    { rowContainer: LinearLayout ->
                        bindNativeCandidateBarRow(
                            rowContainer = rowContainer,
                            candidates = nativeCandidates,
                            isUyghur = isUyghur,
                            itemHorizontalPaddingPx = rowHorizontalPaddingPx,
                            candidateTrailingPaddingPx = itemEdgePaddingPx,
                            cornerRadiusPx = pressedCornerRadiusPx,
                            pressedOverlayColor = pressedFillColor,
                            pressedTranslationYPx = pressedShrinkPx,
                            dismissTextColor = colors.toolbarIconColor.toArgb(),
                            dismissDividerColor = colors.candidateBarDividerColor.toArgb(),
                            dismissSlotWidthPx = dismissSlotWidthPx,
                            dismissDividerWidthPx = dismissDividerWidthPx,
                            onCandidateClick = onCandidateClick,
                            onDismissClick = onDismissClick
                        )
                    }
                }

                // fillMaxSize makes the native row take the full 40dp height and whatever width is
                // left inside the 8dp horizontal padding.
                AndroidView(
                    factory = factory,
                    modifier = Modifier.fillMaxSize(),
                    update = update
                )
            }

            // 底部 0.5dp 分隔线
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(colors.candidateBarDividerColor)
            )
        }

        // 拼音浮层：仅中文键盘且拼音非空时显示
        if (keyboardType == KeyboardType.CHINESE && pinyinToShow.isNotEmpty()) {
            // The popup is anchored to the bar's bottom-start corner and lifted 36dp. Since the
            // bar is about 40.5dp tall, the popup's bottom ends near the bar's top, so the pinyin
            // text sits mostly above the candidates.
            Popup(
                alignment = Alignment.BottomStart,
                offset = IntOffset(0, -with(density) { 36.dp.roundToPx() })
            ) {
                Row(
                    modifier = Modifier
                        .background(colors.candidateBarBackground, RoundedCornerShape(5.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The text is limited to one line and ellipsized at the end, so a long pinyin
                    // string never makes the popup taller than one row.
                    Text(
                        text = pinyinToShow,
                        color = colors.candidatePinyinColor,
                        fontSize = 13.sp,
                        fontFamily = alibabaHealthFontFamily,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        softWrap = false
                    )
                }
            }
        }
    }
}

/**
 * The candidate bar has only a bottom divider, but this bar draws a 0.5dp divider both above and
 * below a centered 20dp spinner and a loading message.
 */
@Composable
private fun ChineseDictLoadingBar(
    colors: KeyboardColors,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.candidateBarBackground)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colors.candidateBarDividerColor)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = colors.candidatePinyinColor,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "词库加载中…",
                color = colors.candidatePinyinColor,
                fontSize = 14.sp,
                fontFamily = alibabaHealthFontFamily
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colors.candidateBarDividerColor)
        )
    }
}

/**
 * originalIndex is what the click handler reports back. textColor is an ARGB int, and
 * fontWeightValue is a numeric weight consumed by applyNativeCandidateTypeface.
 */
private data class NativeCandidateSpec(
    val originalIndex: Int,
    val text: String,
    val textColor: Int,
    val fontResId: Int,
    val fontWeightValue: Int
)

/**
 * This is the empty outer row that AndroidView hosts; its children are added later by
 * bindNativeCandidateBarRow.
 */
private fun createNativeCandidateBarRow(context: Context): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }
}

/**
 * Can be called any number of times on the same row. Children are looked up by tag and created
 * only when missing, and the scroll view is always created before the dismiss slot, so it comes
 * first in the row's child order. Layout params, padding and direction are reapplied on every
 * call, then the candidate list and the dismiss slot are bound.
 */
private fun bindNativeCandidateBarRow(
    rowContainer: LinearLayout,
    candidates: List<NativeCandidateSpec>,
    isUyghur: Boolean,
    itemHorizontalPaddingPx: Int,
    candidateTrailingPaddingPx: Int,
    cornerRadiusPx: Float,
    pressedOverlayColor: Int,
    pressedTranslationYPx: Float,
    dismissTextColor: Int,
    dismissDividerColor: Int,
    dismissSlotWidthPx: Int,
    dismissDividerWidthPx: Int,
    onCandidateClick: (Int) -> Unit,
    onDismissClick: () -> Unit
) {
    // isFillViewport stretches the candidate container to at least the scroll view's width when
    // there are only a few candidates.
    val scrollView = rowContainer.findViewWithTag<HorizontalScrollView>(CandidateScrollTag)
        ?: HorizontalScrollView(rowContainer.context).apply {
            tag = CandidateScrollTag
            isFillViewport = true
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(createCandidateContainer(context))
            rowContainer.addView(this)
        }
    // On the first bind this is created after the scroll view, so it follows the scroll view in
    // the row's child order.
    val dismissSlot = rowContainer.findViewWithTag<FrameLayout>(CandidateDismissSlotTag)
        ?: createCandidateDismissSlot(rowContainer.context).apply {
            tag = CandidateDismissSlotTag
            rowContainer.addView(this)
        }

    // Zero width with weight 1 lets the scroll view take whatever the fixed-width dismiss slot
    // leaves. For example, a 700px row with a 56px slot gives the scroll view 644px.
    scrollView.layoutParams = LinearLayout.LayoutParams(
        0,
        LinearLayout.LayoutParams.MATCH_PARENT,
        1f
    )
    // This padding is on the physical right side in both directions.
    scrollView.setPadding(0, 0, candidateTrailingPaddingPx, 0)
    // The container below is given the same direction during the candidate bind.
    scrollView.layoutDirection = if (isUyghur) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

    dismissSlot.layoutParams = LinearLayout.LayoutParams(
        dismissSlotWidthPx,
        LinearLayout.LayoutParams.MATCH_PARENT
    )

    // The candidates are bound before the dismiss slot, but neither bind reads anything from the
    // other.
    bindNativeCandidateRow(
        scrollView = scrollView,
        candidates = candidates,
        isUyghur = isUyghur,
        itemHorizontalPaddingPx = itemHorizontalPaddingPx,
        cornerRadiusPx = cornerRadiusPx,
        pressedOverlayColor = pressedOverlayColor,
        pressedTranslationYPx = pressedTranslationYPx,
        onCandidateClick = onCandidateClick
    )

    bindCandidateDismissSlot(
        dismissSlot = dismissSlot,
        textColor = dismissTextColor,
        dividerColor = dismissDividerColor,
        dividerWidthPx = dismissDividerWidthPx,
        onDismissClick = onDismissClick
    )
}

/**
 * Existing TextViews are reused when the count matches and every child is a TextView; otherwise
 * they are all rebuilt. Either way, every child then gets its text, color, font, padding and
 * listeners again from its spec, so content from the previous list never survives.
 */
private fun bindNativeCandidateRow(
    scrollView: HorizontalScrollView,
    candidates: List<NativeCandidateSpec>,
    isUyghur: Boolean,
    itemHorizontalPaddingPx: Int,
    cornerRadiusPx: Float,
    pressedOverlayColor: Int,
    pressedTranslationYPx: Float,
    onCandidateClick: (Int) -> Unit
) {
    // If the scroll view's child is missing or is not a LinearLayout, the scroll view is cleared
    // and a new container is added, because a HorizontalScrollView holds only one child.
    val container = (scrollView.getChildAt(0) as? LinearLayout) ?: run {
        scrollView.removeAllViews()
        createCandidateContainer(scrollView.context).also(scrollView::addView)
    }
    // This is computed before the direction is set below, so it tells whether this bind flips the
    // layout and the scroll position must be reset.
    val directionChanged = container.layoutDirection != if (isUyghur) {
        View.LAYOUT_DIRECTION_RTL
    } else {
        View.LAYOUT_DIRECTION_LTR
    }

    container.layoutDirection = if (isUyghur) {
        View.LAYOUT_DIRECTION_RTL
    } else {
        View.LAYOUT_DIRECTION_LTR
    }
    container.gravity = Gravity.CENTER_VERTICAL or Gravity.START

    // For example, 5 views and 5 candidates reuse the views, while 5 views and 6 candidates
    // rebuild all of them.
    val shouldRebuild = container.childCount != candidates.size ||
        (0 until container.childCount).any { index ->
            container.getChildAt(index) !is TextView
        }

    // New TextViews get only the fixed styling here. Text, color, font, padding and listeners come
    // from the loop below, which also runs for reused views.
    if (shouldRebuild) {
        container.removeAllViews()
        candidates.forEach {
            val tv = TextView(container.context).apply {
                gravity = Gravity.CENTER
                includeFontPadding = false
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                textDirection = View.TEXT_DIRECTION_LOCALE
                layoutDirection = View.LAYOUT_DIRECTION_LOCALE
            }
            container.addView(
                tv,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
    }

    // The scroll is posted so it runs after the new children are laid out. Uyghur jumps to the
    // right edge and other keyboards to the left, so the first candidate is in view. A content
    // change with the same count and direction keeps the current scroll position.
    if (shouldRebuild || directionChanged) {
        scrollView.post {
            scrollView.fullScroll(
                if (isUyghur) View.FOCUS_RIGHT else View.FOCUS_LEFT
            )
        }
    }

    // The cast holds because the container now has exactly candidates.size TextView children.
    candidates.forEachIndexed { index, spec ->
        val textView = container.getChildAt(index) as TextView
        // Each item gets its own pair of drawables, which its touch listener below captures.
        val normalBackground = createCandidatePressedBackground(
            color = Color.TRANSPARENT,
            cornerRadiusPx = cornerRadiusPx
        )
        val pressedBackground = createCandidatePressedBackground(
            color = pressedOverlayColor,
            cornerRadiusPx = cornerRadiusPx
        )
        // The font is looked up from resources on every bind, for every item.
        val typeface = ResourcesCompat.getFont(container.context, spec.fontResId)

        textView.text = spec.text
        textView.contentDescription = spec.text
        textView.setTextColor(spec.textColor)
        textView.applyNativeCandidateTypeface(
            baseTypeface = typeface,
            fontWeightValue = spec.fontWeightValue
        )
        textView.setPadding(
            itemHorizontalPaddingPx,
            0,
            itemHorizontalPaddingPx,
            0
        )
        // This is reached only through performClick in the touch listener below, because that
        // listener consumes every down, move, up and cancel event.
        textView.setOnClickListener {
            onCandidateClick(spec.originalIndex)
        }
        // Drives the pressed look by hand instead of relying on the view's own state handling. The
        // highlight, downward shift and fade follow the finger, and a tap counts only when the
        // finger is lifted inside the view's bounds.
        textView.setOnTouchListener { touchedView, event ->
            val textView = touchedView as TextView
            // The bounds are inclusive and in the view's own coordinates, so a finger dragged off
            // the item reads as outside.
            val pointInside = event.x in 0f..textView.width.toFloat() &&
                event.y in 0f..textView.height.toFloat()
            when (event.actionMasked) {
                // Returning true on down is what makes the view receive the following move and up
                // events.
                MotionEvent.ACTION_DOWN -> {
                    textView.applyNativeCandidatePressedState(
                        isPressed = true,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                        pressedTranslationYPx = pressedTranslationYPx
                    )
                    true
                }

                // Sliding off the item clears the highlight and sliding back on restores it,
                // without ending the gesture.
                MotionEvent.ACTION_MOVE -> {
                    textView.applyNativeCandidatePressedState(
                        isPressed = pointInside,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                        pressedTranslationYPx = pressedTranslationYPx
                    )
                    true
                }

                MotionEvent.ACTION_UP -> {
                    textView.applyNativeCandidatePressedState(
                        isPressed = false,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                        pressedTranslationYPx = pressedTranslationYPx
                    )
                    // Lifting the finger outside the item ends the gesture without a click.
                    if (pointInside) {
                        textView.performClick()
                    }
                    true
                }

                // A cancel, for example when the parent scroll view takes over a horizontal drag,
                // clears the highlight without clicking.
                MotionEvent.ACTION_CANCEL -> {
                    textView.applyNativeCandidatePressedState(
                        isPressed = false,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                        pressedTranslationYPx = pressedTranslationYPx
                    )
                    true
                }

                else -> false
            }
        }

        // Resets any pressed look left on a reused view by a gesture that was in progress when the
        // list changed.
        textView.applyNativeCandidatePressedState(
            isPressed = false,
            normalBackground = normalBackground,
            pressedBackground = pressedBackground,
            pressedTranslationYPx = pressedTranslationYPx
        )
    }
}

/**
 * These tags mark the reusable views, so repeated binds find them instead of adding duplicates.
 */
private const val CandidateScrollTag = "candidate_bar_scroll_view"
private const val CandidateDismissSlotTag = "candidate_bar_dismiss_slot"
private const val CandidateDismissDividerTag = "candidate_dismiss_divider"
private const val CandidateDismissButtonTag = "candidate_dismiss_button"

/**
 * Only the first candidate gets the selected color. The Chinese keyboard with pinyin display on
 * uses the pinyin font, Uyghur uses its own font, and all others use the default font. Weight is
 * bold for Chinese with pinyin; otherwise it is medium for the first item and normal for the rest,
 * on any keyboard. For example, index 0 on Uyghur gives the selected color, the Uyghur font and
 * weight 500.
 */
private fun CandidateItem.toNativeSpec(
    originalIndex: Int,
    keyboardType: KeyboardType,
    showPinyinFont: Boolean,
    normalTextColor: Int,
    selectedTextColor: Int
) = NativeCandidateSpec(
    originalIndex = originalIndex,
    text = text,
    textColor = if (originalIndex == 0) {
        selectedTextColor
    } else {
        normalTextColor
    },
    fontResId = when {
        keyboardType == KeyboardType.CHINESE && showPinyinFont -> R.font.toneoz_pinyin_wenkai_large
        keyboardType == KeyboardType.UYGHUR -> R.font.ukijekran
        else -> R.font.alibaba_health
    },
    fontWeightValue = when {
        keyboardType == KeyboardType.CHINESE && showPinyinFont -> CandidateFontWeightBold
        originalIndex == 0 -> CandidateFontWeightMedium
        else -> CandidateFontWeightNormal
    }
)

/**
 * A plain rounded rectangle. Made transparent, it also serves as the normal background, so both
 * states share the same shape.
 */
private fun createCandidatePressedBackground(
    color: Int,
    cornerRadiusPx: Float
): GradientDrawable {
    return GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        this.cornerRadius = cornerRadiusPx
    }
}

/**
 * All four properties switch together; isPressed is set so the view's pressed state matches what
 * is drawn.
 */
private fun TextView.applyNativeCandidatePressedState(
    isPressed: Boolean,
    normalBackground: Drawable,
    pressedBackground: Drawable,
    pressedTranslationYPx: Float
) {
    this.isPressed = isPressed
    background = if (isPressed) pressedBackground else normalBackground
    translationY = if (isPressed) pressedTranslationYPx else 0f
    // Pressed items are shifted down by the given pixels and drawn at 94% opacity.
    alpha = if (isPressed) 0.94f else 1f
}

/**
 * From API 28 the exact weight is applied, so 400, 500 and 700 all look different. Below that,
 * only weights of 700 or more become bold, so the medium first item looks like the normal ones. A
 * missing font falls back to Typeface.DEFAULT.
 */
private fun TextView.applyNativeCandidateTypeface(
    baseTypeface: Typeface?,
    fontWeightValue: Int
) {
    val nextTypeface = when {
        // The weight is passed as its numeric value, and italic is always off.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
            baseTypeface?.let { Typeface.create(it, fontWeightValue, false) } ?: Typeface.DEFAULT
        }

        fontWeightValue >= CandidateFontWeightBold -> {
            baseTypeface?.let {
                Typeface.create(it, Typeface.BOLD)
            } ?: Typeface.DEFAULT
        }

        else -> {
            // On older systems this branch covers weights 400 and 500.
            baseTypeface ?: Typeface.DEFAULT
        }
    }
    typeface = nextTypeface
}

/**
 * The container wraps its content so it can grow wider than the scroll view and be scrolled;
 * fill-viewport stretches it when it is narrower.
 */
private fun createCandidateContainer(context: Context): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }
}

/**
 * An empty slot; bindCandidateDismissSlot adds the divider and the button.
 */
private fun createCandidateDismissSlot(context: Context): FrameLayout {
    return FrameLayout(context)
}

/**
 * Uses the same find-or-create pattern as the row: the divider is added before the button, and
 * color, size, padding and listeners are reapplied on every call.
 */
private fun bindCandidateDismissSlot(
    dismissSlot: FrameLayout,
    textColor: Int,
    dividerColor: Int,
    dividerWidthPx: Int,
    onDismissClick: () -> Unit
) {
    // Drawn full-height at the slot's start edge, separating the slot from the candidates.
    val divider = dismissSlot.findViewWithTag<View>(CandidateDismissDividerTag)
        ?: View(dismissSlot.context).apply {
            tag = CandidateDismissDividerTag
            dismissSlot.addView(this)
        }
    val button = dismissSlot.findViewWithTag<ImageView>(CandidateDismissButtonTag)
        ?: ImageView(dismissSlot.context).apply {
            tag = CandidateDismissButtonTag
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            contentDescription = "Dismiss candidates"
            dismissSlot.addView(this)
        }
    // Converts 5dp by hand; at density 3, for example, this gives 15px on each side of the icon.
    val buttonPaddingPx = (dismissSlot.context.resources.displayMetrics.density * 5f).toInt()

    divider.setBackgroundColor(dividerColor)
    divider.layoutParams = FrameLayout.LayoutParams(
        dividerWidthPx,
        FrameLayout.LayoutParams.MATCH_PARENT,
        Gravity.START
    )

    // The tint recolors the platform close icon to match the toolbar icons.
    button.imageTintList = ColorStateList.valueOf(textColor)
    button.layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    )
    button.setPadding(buttonPaddingPx, buttonPaddingPx, buttonPaddingPx, buttonPaddingPx)
    button.setOnClickListener {
        onDismissClick()
    }
    // Returns false in every case, so the view's own click handling still runs and delivers
    // onDismissClick; this listener only dims the icon to 65% while pressed.
    button.setOnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                view.alpha = 0.65f
                false
            }

            // Opacity is restored on both up and cancel, so the icon never stays dimmed.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                view.alpha = 1f
                false
            }

            else -> false
        }
    }
}

/**
 * These are standard numeric font weights; 700 is also the threshold for bold on older Android
 * versions.
 */
private const val CandidateFontWeightNormal = 400
private const val CandidateFontWeightMedium = 500
private const val CandidateFontWeightBold = 700
