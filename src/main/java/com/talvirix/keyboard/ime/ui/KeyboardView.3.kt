package com.talvirix.keyboard.ime.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.Key

/**
 * Applies or clears the pressed look. Released keys always return to translationY 0 and alpha 1,
 * so calling this with false fully undoes an earlier press.
 */
private fun applyNativePressedState(
    textView: TextView,
    isPressed: Boolean,
    normalBackground: Drawable,
    pressedBackground: Drawable,
    pressedTranslationYPx: Float,
) {
    textView.isPressed = isPressed
    textView.background = if (isPressed) pressedBackground else normalBackground
    textView.translationY = if (isPressed) pressedTranslationYPx else 0f
    textView.alpha = if (isPressed) 0.94f else 1f
}

private fun bindNumericSymbolColumn(
    container: LinearLayout,
    leftSymbols: List<Key.Character>,
    textColor: Int,
    pressedBackgroundColor: Int,
    rowHeightPx: Int,
    itemVerticalMarginPx: Int,
    cornerRadiusPx: Float,
    pressedTranslationYPx: Float,
    onKeyPress: (Key) -> Unit,
) {
    // Loaded once per bind and shared by every symbol in the column.
    val symbolFont = ResourcesCompat.getFont(container.context, R.font.alibaba_health)
    // Existing children are reused only if there is one TextView per symbol.
    val needsRebuild =
        container.childCount != leftSymbols.size ||
            (0 until container.childCount).any { index -> container.getChildAt(index) !is TextView }

    // With an empty list this clears the column and the loop below does nothing.
    if (needsRebuild) {
        container.removeAllViews()
        repeat(leftSymbols.size) {
            val textView =
                TextView(container.context).apply {
                    gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                }
            container.addView(
                textView,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    rowHeightPx,
                ).apply {
                    setMargins(0, itemVerticalMarginPx, 0, itemVerticalMarginPx)
                },
            )
        }
    }

    // After the check above, child i is the TextView for symbol i.
    leftSymbols.forEachIndexed { index, key ->
        val textView = container.getChildAt(index) as TextView
        // Each key gets its own pair of backgrounds, captured by its touch listener.
        val normalBackground = createNativeRoundedDrawable(Color.TRANSPARENT, cornerRadiusPx)
        val pressedBackground = createNativeRoundedDrawable(pressedBackgroundColor, cornerRadiusPx)
        textView.text = key.display
        textView.contentDescription = key.display
        textView.setTextColor(textColor)
        textView.typeface = symbolFont
        textView.includeFontPadding = false
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER

        // Re-set on every bind, so a reused view reports the current key rather than an earlier
        // one.
        textView.setOnClickListener { onKeyPress(key) }
        // Pressed state is tracked by hand; releasing inside the view's bounds triggers the click.
        textView.setOnTouchListener { view, event ->
            val inside =
                event.x in 0f..view.width.toFloat() &&
                    event.y in 0f..view.height.toFloat()
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    applyNativePressedState(
                        textView = textView,
                        isPressed = true,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                        pressedTranslationYPx = pressedTranslationYPx,
                    )
                    // Consuming DOWN is what lets this view receive the MOVE and UP events that
                    // follow.
                    true
                }
                // Sliding off the key drops the pressed look, and sliding back on restores it. The
                // bounds check includes the edges.
                MotionEvent.ACTION_MOVE -> {
                    applyNativePressedState(
                        textView = textView,
                        isPressed = inside,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                        pressedTranslationYPx = pressedTranslationYPx,
                    )
                    true
                }
                // A cancelled gesture clears the press and never clicks.
                MotionEvent.ACTION_CANCEL -> {
                    applyNativePressedState(
                        textView = textView,
                        isPressed = false,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                        pressedTranslationYPx = pressedTranslationYPx,
                    )
                    true
                }
                MotionEvent.ACTION_UP -> {
                    applyNativePressedState(
                        textView = textView,
                        isPressed = false,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                        pressedTranslationYPx = pressedTranslationYPx,
                    )
                    // Lifting the finger outside the key cancels the press silently. performClick
                    // runs the click listener set above.
                    if (inside) {
                        view.performClick()
                    }
                    true
                }
                else -> false
            }
        }

        // A reused view may still show a press from an earlier gesture, so the rest state is
        // forced here.
        applyNativePressedState(
            textView = textView,
            isPressed = false,
            normalBackground = normalBackground,
            pressedBackground = pressedBackground,
            pressedTranslationYPx = pressedTranslationYPx,
        )
        // Params are replaced only when they differ, so an unchanged bind does not reassign
        // layout.
        val layoutParams = textView.layoutParams as? LinearLayout.LayoutParams
        if (
            layoutParams == null ||
            layoutParams.height != rowHeightPx ||
            layoutParams.topMargin != itemVerticalMarginPx ||
            layoutParams.bottomMargin != itemVerticalMarginPx
        ) {
            textView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeightPx,
            ).apply {
                setMargins(0, itemVerticalMarginPx, 0, itemVerticalMarginPx)
            }
        }
    }
}
