/*
 * Builds and re-binds a keyboard's rows as nested LinearLayouts of XmlKeyView children, reusing
 * existing child views where the structure allows and disposing the ones it drops. render chooses
 * between two layouts. The numeric layout is a scrollable symbol column beside three key rows,
 * plus an optional bottom row. The plain layout puts each row's keys side by side and groups any
 * run of SYMBOL_TAB keys into one bordered strip. Every new or re-bound view reads the shared size
 * profile, the metrics derived from it and one popup window. updateSizeProfile walks the existing
 * tree and rewrites layout params in place. Removed subtrees always pass through disposeViewTree
 * first, so each dropped XmlKeyView gets its dispose call.
 */
package com.talvirix.keyboard.ime.ui.xml.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.KeyboardMode
import com.talvirix.keyboard.ime.state.KeyboardState
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeSizeProfile
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyAction
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyKind
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyRowRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardLayoutResolver
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardRowsMetricsSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardRowsStructurePolicy

/**
 * The lint check is silenced for the touch listener that bindNumericLeftSymbol installs on numeric
 * symbol views, which handles taps itself.
 */
@SuppressLint("ClickableViewAccessibility")
class XmlKeyboardRowsView(
    context: Context,
    private val callbacks: ImeKeyboardCallbacks,
) : LinearLayout(context) {
    /**
     * One popup window is shared by every key view bound here; each bind call receives it, and
     * dispose dismisses it.
     */
    private val popupWindow = XmlKeyPopupWindow()
    /**
     * sizeProfile and metrics must stay in step: updateSizeProfile replaces both together, and
     * metrics holds dp values that dpToPx converts to pixels at each use.
     */
    private var sizeProfile = XmlImeSizeProfile.Default
    private var metrics = XmlKeyboardRowsMetricsSpec.from(XmlImeSizeProfile.Default)

    /**
     * The container stacks rows vertically and turns clipping off, so children may draw past their
     * bounds. Motion event splitting lets separate pointers reach different key views at the same
     * time.
     */
    init {
        orientation = VERTICAL
        clipChildren = false
        clipToPadding = false
        isMotionEventSplittingEnabled = true
    }

    /**
     * Returns early for an equal profile. Otherwise it recomputes metrics and pushes the new sizes
     * into views that already exist, without rebuilding them. Views created by later render calls
     * read the new metrics directly.
     */
    fun updateSizeProfile(profile: XmlImeSizeProfile) {
        if (profile == sizeProfile) return
        sizeProfile = profile
        metrics = XmlKeyboardRowsMetricsSpec.from(profile)
        applySizeProfileToExistingViews(this)
        requestLayout()
    }

    fun render(
        rows: List<XmlKeyRowRenderSpec>,
        palette: XmlKeyboardPalette,
        keyboardState: KeyboardState? = null,
    ) {
        setBackgroundColor(palette.keyboardBackground)
        // Both flags are computed over all rows and then passed to every key. For example, a
        // selected SHIFT key in the third row makes isShiftActive true for the keys in the first
        // row as well.
        val isShiftActive = rows.any { row ->
            row.keys.any { key ->
                (key.action == XmlKeyAction.SHIFT || key.action == XmlKeyAction.CAPS_LOCK) && key.isSelected
            }
        }
        // True when any key anywhere is SIMPLE_SPACE, or is SWITCH_TO_LETTERS with the label "←".
        // Every key bound in this pass then receives the same value.
        val suppressCharacterPopup = rows.any { row ->
            row.keys.any { key ->
                key.action == XmlKeyAction.SIMPLE_SPACE ||
                    (key.action == XmlKeyAction.SWITCH_TO_LETTERS && key.label == "←")
            }
        }
        // The numeric layout needs NUMBERS mode and at least three rows. With fewer rows, or a
        // null keyboardState, the plain path below is taken.
        if (keyboardState?.currentMode == KeyboardMode.NUMBERS && rows.size >= 3) {
            // The policy decides from one fact, whether row 0 currently holds the ScrollView
            // column, if the old children must all be dropped. renderNumericRows then reuses
            // whatever survives.
            if (XmlKeyboardRowsStructurePolicy.shouldRebuildRowsForNumericRender(firstRowContainsNumericScrollColumn = firstRowContainsNumericScrollColumn())) {
                removeAllRowsWithDispose()
            }
            renderNumericRows(
                rows = rows,
                palette = palette,
                keyboardState = keyboardState,
                isShiftActive = isShiftActive,
                suppressCharacterPopup = suppressCharacterPopup,
            )
            // Returning here keeps the plain-row logic from resizing or re-binding the numeric
            // structure.
            return
        }
        // Same check from the other side, for example when leaving a numeric layout whose first
        // row still holds the ScrollView column.
        if (XmlKeyboardRowsStructurePolicy.shouldRebuildRowsForNonNumericRender(
                firstRowContainsNumericScrollColumn = firstRowContainsNumericScrollColumn(),
            )
        ) {
            removeAllRowsWithDispose()
        }
        // Surplus rows are disposed and removed from the end, so the rows that stay keep their
        // indices and can be re-bound in place.
        while (childCount > rows.size) {
            disposeViewTree(getChildAt(childCount - 1))
            removeViewAt(childCount - 1)
        }
        while (childCount < rows.size) {
            addView(createRowView())
        }

        rows.forEachIndexed { rowIndex, rowSpec ->
            val rowView = getChildAt(rowIndex) as LinearLayout
            // A row with any SYMBOL_TAB key takes the strip path, which rebuilds that row's
            // children from scratch on every render.
            if (rowSpec.keys.any { it.kind == XmlKeyKind.SYMBOL_TAB }) {
                bindRowWithSymbolTabStrip(rowView, rowSpec, palette, isShiftActive, suppressCharacterPopup)
            } else {
                bindPlainRow(rowView, rowSpec, palette, isShiftActive, suppressCharacterPopup)
            }
        }
    }

    /**
     * Releases the popup and each key's resources. The rows themselves stay attached to this view.
     */
    fun dispose() {
        popupWindow.dismiss()
        for (index in 0 until childCount) {
            disposeRow(getChildAt(index))
        }
    }

    private fun bindRowWithSymbolTabStrip(
        rowView: LinearLayout,
        rowSpec: XmlKeyRowRenderSpec,
        palette: XmlKeyboardPalette,
        isShiftActive: Boolean,
        suppressCharacterPopup: Boolean,
    ) {
        // Children are always cleared here, because how many children the row ends up with depends
        // on how its tabs group together.
        removeAllViewsWithDispose(rowView)
        var index = 0

        // Each run of consecutive SYMBOL_TAB keys becomes one child. For keys [A, T1, T2, T3, B],
        // the walk reaches index 1, findSymbolTabEnd returns 3, and subList(1, 4) puts three tabs
        // in one strip. The index then jumps to 4, so the row ends with three children: A, the
        // strip and B.
        while (index < rowSpec.keys.size) {
            val key = rowSpec.keys[index]
            if (key.kind == XmlKeyKind.SYMBOL_TAB) {
                val tabEnd = findSymbolTabEnd(rowSpec.keys, index)
                val tabsStrip = createSymbolTabStrip(
                    tabs = rowSpec.keys.subList(index, tabEnd + 1),
                    palette = palette,
                    isShiftActive = isShiftActive,
                    suppressCharacterPopup = suppressCharacterPopup,
                )
                rowView.addView(tabsStrip)
                index = tabEnd + 1
            } else {
                rowView.addView(
                    createBoundKeyView(
                        keySpec = key,
                        palette = palette,
                        isShiftActive = isShiftActive,
                        suppressCharacterPopup = suppressCharacterPopup,
                    ),
                )
                index += 1
            }
        }
    }

    private fun bindPlainRow(
        rowView: LinearLayout,
        rowSpec: XmlKeyRowRenderSpec,
        palette: XmlKeyboardPalette,
        isShiftActive: Boolean,
        suppressCharacterPopup: Boolean,
    ) {
        // The policy is given whether every current child is an XmlKeyView. When it asks for a
        // rebuild, for example after strip children were present, the row is emptied before keys
        // are reused.
        if (XmlKeyboardRowsStructurePolicy.shouldRebuildPlainRowForExistingChildren(
                allExistingChildrenAreKeyViews = allChildrenAreKeyViews(rowView),
            )
        ) {
            removeAllViewsWithDispose(rowView)
        }
        // The child count is matched to the key count by trimming from the end or appending new
        // XmlKeyViews, so existing key views are re-bound rather than recreated.
        while (rowView.childCount > rowSpec.keys.size) {
            disposeViewTree(rowView.getChildAt(rowView.childCount - 1))
            rowView.removeViewAt(rowView.childCount - 1)
        }
        while (rowView.childCount < rowSpec.keys.size) {
            rowView.addView(XmlKeyView(context, callbacks))
        }

        // Each child is cast to XmlKeyView at this point. Layout params are reassigned on every
        // bind, so a changed weight or new metrics take effect.
        rowSpec.keys.forEachIndexed { index, keySpec ->
            (rowView.getChildAt(index) as XmlKeyView).bind(
                spec = keySpec,
                palette = palette,
                popupWindow = popupWindow,
                isShiftActive = isShiftActive,
                suppressCharacterPopup = suppressCharacterPopup,
                sizeProfile = sizeProfile,
            )
            rowView.getChildAt(index).layoutParams = keyLayoutParams(keySpec.weight)
        }
    }

    /**
     * Returns true for an empty row, because the loop never runs.
     */
    private fun allChildrenAreKeyViews(
        rowView: LinearLayout,
    ): Boolean {
        for (index in 0 until rowView.childCount) {
            if (rowView.getChildAt(index) !is XmlKeyView) {
                return false
            }
        }
        return true
    }

    /**
     * The numeric structure is: child 0 is a horizontal top row holding a ScrollView symbol column
     * (weight 1) and a vertical right column (weight 4) of three key rows; child 1 is an optional
     * bottom row. Each piece is reused when found at its expected position, and created otherwise.
     */
    private fun renderNumericRows(
        rows: List<XmlKeyRowRenderSpec>,
        palette: XmlKeyboardPalette,
        keyboardState: KeyboardState,
        isShiftActive: Boolean,
        suppressCharacterPopup: Boolean,
    ) {
        // Row 0 is reused only when it already holds the scroll column. Otherwise a new top row is
        // created and appended with addView.
        val topRow = if (childCount > 0 && firstRowContainsNumericScrollColumn()) {
            getChildAt(0) as LinearLayout
        } else {
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                clipChildren = false
                clipToPadding = false
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                setPadding(context.dpToPx(2f), 0, context.dpToPx(2f), 0)
            }.also { addView(it) }
        }

        // Slot 0 of the top row must be a ScrollView. Anything else there is disposed and removed,
        // and a new column is inserted at index 0.
        val leftColumn = if (topRow.childCount > 0 && topRow.getChildAt(0) is ScrollView) {
            topRow.getChildAt(0) as ScrollView
        } else {
            if (topRow.childCount > 0) {
                disposeViewTree(topRow.getChildAt(0))
                topRow.removeViewAt(0)
            }
            // The new column is filled here, and then bound again below with the same symbol list.
            // That second pass resets its background, params and every symbol.
            createNumericLeftColumn(
                symbols = XmlKeyboardLayoutResolver.resolveNumericLeftColumn(
                    keyboardType = keyboardState.currentType,
                    mode = keyboardState.currentMode,
                ),
                palette = palette,
                isShiftActive = isShiftActive,
                suppressCharacterPopup = suppressCharacterPopup,
            ).also { topRow.addView(it, 0) }
        }
        bindNumericLeftColumn(
            scroll = leftColumn,
            symbols = XmlKeyboardLayoutResolver.resolveNumericLeftColumn(
                keyboardType = keyboardState.currentType,
                mode = keyboardState.currentMode,
            ),
            palette = palette,
        )

        // Both columns have width 0, so the free width is split 1:4 by weight. For example, 500px
        // left after margins gives the symbol column 100px and the key rows 400px.
        val rightColumn = if (topRow.childCount > 1 && topRow.getChildAt(1) is LinearLayout) {
            topRow.getChildAt(1) as LinearLayout
        } else {
            LinearLayout(context).apply {
                orientation = VERTICAL
                clipChildren = false
                clipToPadding = false
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 4f)
            }.also { topRow.addView(it) }
        }

        // The right column always ends with exactly three row views, one for each of rows.take(3).
        while (rightColumn.childCount > 3) {
            disposeViewTree(rightColumn.getChildAt(rightColumn.childCount - 1))
            rightColumn.removeViewAt(rightColumn.childCount - 1)
        }
        while (rightColumn.childCount < 3) {
            rightColumn.addView(createRowView())
        }

        rows.take(3).forEachIndexed { index, rowSpec ->
            bindPlainRow(
                rowView = rightColumn.getChildAt(index) as LinearLayout,
                rowSpec = rowSpec,
                palette = palette,
                isShiftActive = isShiftActive,
                suppressCharacterPopup = suppressCharacterPopup,
            )
        }

        // rows[3] becomes the bottom row when present, and rows past index 3 are not rendered in
        // this layout. Without rows[3], every child after the top row is disposed and removed.
        val bottomRowSpec = rows.getOrNull(3)
        if (bottomRowSpec == null) {
            while (childCount > 1) {
                disposeViewTree(getChildAt(childCount - 1))
                removeViewAt(childCount - 1)
            }
            return
        }

        // An existing child 1 is reused. The 2dp side padding is set only when the row is created.
        val bottomRow = if (childCount > 1 && getChildAt(1) is LinearLayout) {
            getChildAt(1) as LinearLayout
        } else {
            createRowView().apply {
                setPadding(context.dpToPx(2f), 0, context.dpToPx(2f), 0)
            }.also { addView(it) }
        }
        bindPlainRow(
            rowView = bottomRow,
            rowSpec = bottomRowSpec,
            palette = palette,
            isShiftActive = isShiftActive,
            suppressCharacterPopup = suppressCharacterPopup,
        )
    }

    /**
     * The ScrollView holds a single vertical LinearLayout of TextViews, which
     * bindNumericLeftColumn later finds as child 0. The column's fixed height comes from metrics,
     * so a taller symbol list scrolls inside it.
     */
    private fun createNumericLeftColumn(
        symbols: List<XmlKeyRenderSpec>,
        palette: XmlKeyboardPalette,
        isShiftActive: Boolean,
        suppressCharacterPopup: Boolean,
    ): ScrollView {
        return ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            clipChildren = true
            clipToPadding = true
            setPadding(context.dpToPx(8f), context.dpToPx(8f), context.dpToPx(8f), context.dpToPx(8f))
            background = roundedDrawable(
                color = palette.actionKeyBackground,
                radiusPx = context.dpToPx(sizeProfile.cornerRadiusDp).toFloat(),
            )
            layoutParams = LinearLayout.LayoutParams(
                0,
                getNumericLeftColumnViewHeightPx(),
                1f,
            ).apply {
                leftMargin = context.dpToPx(metrics.keyHorizontalMarginDp)
                rightMargin = context.dpToPx(metrics.keyHorizontalMarginDp)
                topMargin = context.dpToPx(metrics.leftColumnOuterVerticalMarginDp)
                bottomMargin = context.dpToPx(metrics.leftColumnOuterVerticalMarginDp)
            }
            addView(
                LinearLayout(context).apply {
                    orientation = VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    clipChildren = true
                    clipToPadding = true
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                    symbols.forEach { symbol ->
                        addView(createNumericLeftSymbol(symbol, palette))
                    }
                },
            )
        }
    }

    /**
     * Refreshes the column's background and params, then grows or shrinks the symbol list to
     * match. If child 0 isn't a LinearLayout, only the background and params are updated.
     */
    private fun bindNumericLeftColumn(
        scroll: ScrollView,
        symbols: List<XmlKeyRenderSpec>,
        palette: XmlKeyboardPalette,
    ) {
        scroll.background = roundedDrawable(
            color = palette.actionKeyBackground,
            radiusPx = context.dpToPx(sizeProfile.cornerRadiusDp).toFloat(),
        )
        scroll.layoutParams = LinearLayout.LayoutParams(
            0,
            getNumericLeftColumnViewHeightPx(),
            1f,
        ).apply {
            leftMargin = context.dpToPx(metrics.keyHorizontalMarginDp)
            rightMargin = context.dpToPx(metrics.keyHorizontalMarginDp)
            topMargin = context.dpToPx(metrics.leftColumnOuterVerticalMarginDp)
            bottomMargin = context.dpToPx(metrics.leftColumnOuterVerticalMarginDp)
        }
        (scroll.getChildAt(0) as? LinearLayout)?.let { container ->
            while (container.childCount > symbols.size) {
                // Symbol views are plain TextViews, so they are removed without a dispose call.
                container.removeViewAt(container.childCount - 1)
            }
            while (container.childCount < symbols.size) {
                // New views take the next missing index. With 5 existing views and 7 symbols,
                // symbols[5] and then symbols[6] are added, and all seven are bound below.
                container.addView(createNumericLeftSymbol(symbols[container.childCount], palette))
            }
            symbols.forEachIndexed { index, symbol ->
                bindNumericLeftSymbol(container.getChildAt(index) as TextView, symbol, palette)
            }
        }
    }

    /**
     * Each symbol row is as tall as a key, with the same vertical margins as a key.
     */
    private fun createNumericLeftSymbol(
        spec: XmlKeyRenderSpec,
        palette: XmlKeyboardPalette,
    ): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getNumericLeftSymbolRowHeightPx(),
            ).apply {
                topMargin = context.dpToPx(metrics.keyVerticalMarginDp)
                bottomMargin = context.dpToPx(metrics.keyVerticalMarginDp)
            }
            bindNumericLeftSymbol(this, spec, palette)
        }
    }

    /**
     * New drawables and a new touch listener are made on every bind, so the listener always sends
     * the spec from the latest bind. A press shows the pressed action colour at 12% alpha and
     * shifts the view down by 0.5dp.
     */
    private fun bindNumericLeftSymbol(
        textView: TextView,
        spec: XmlKeyRenderSpec,
        palette: XmlKeyboardPalette,
    ) {
        val normalBackground = roundedDrawable(
            color = Color.TRANSPARENT,
            radiusPx = context.dpToPx(sizeProfile.cornerRadiusDp).toFloat(),
        )
        val activeBackground = roundedDrawable(
            color = palette.actionKeyBackgroundPressed.withAlpha(0.12f),
            radiusPx = context.dpToPx(sizeProfile.cornerRadiusDp).toFloat(),
        )
        textView.apply {
            text = spec.label.orEmpty()
            contentDescription = spec.label
            setTextColor(palette.keyTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, numericSymbolTextSizeSp(sizeProfile))
            // getFont can return null, and the default typeface is used in that case.
            typeface = ResourcesCompat.getFont(context, R.font.alibaba_health) ?: Typeface.DEFAULT
            gravity = Gravity.CENTER
            includeFontPadding = false
            background = normalBackground
            setOnTouchListener { view, event ->
                val targetView = view as TextView
                // Inside-ness is tested in view-local coordinates, with the edges counted as
                // inside.
                val isInside = event.x in 0f..targetView.width.toFloat() &&
                    event.y in 0f..targetView.height.toFloat()
                when (event.actionMasked) {
                    android.view.MotionEvent.ACTION_DOWN -> {
                        targetView.background = activeBackground
                        targetView.translationY = context.dpToPx(0.5f).toFloat()
                        true
                    }

                    // Dragging outside the view clears the highlight and offset, and dragging back
                    // restores them.
                    android.view.MotionEvent.ACTION_MOVE -> {
                        targetView.background = if (isInside) activeBackground else normalBackground
                        targetView.translationY = if (isInside) context.dpToPx(0.5f).toFloat() else 0f
                        true
                    }

                    // The key press is sent only when the finger lifts inside the view. Lifting
                    // outside, or a cancel, only resets the visuals.
                    android.view.MotionEvent.ACTION_UP -> {
                        targetView.background = normalBackground
                        targetView.translationY = 0f
                        if (isInside) {
                            callbacks.onKeyPress(spec.sourceKey)
                        }
                        true
                    }

                    android.view.MotionEvent.ACTION_CANCEL -> {
                        targetView.background = normalBackground
                        targetView.translationY = 0f
                        true
                    }

                    else -> false
                }
            }
        }
    }

    /**
     * A full-width horizontal row whose height wraps its keys.
     */
    private fun createRowView(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            clipChildren = false
            clipToPadding = false
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
    }

    /**
     * Serves as the marker for the numeric layout. It returns false when there are no children,
     * because getChildAt(0) is then null and the safe cast fails.
     */
    private fun firstRowContainsNumericScrollColumn(): Boolean {
        val firstRow = getChildAt(0) as? LinearLayout ?: return false
        return firstRow.childCount > 0 && firstRow.getChildAt(0) is ScrollView
    }

    /**
     * Disposes each child subtree of the row. Views that aren't LinearLayouts are ignored.
     */
    private fun disposeRow(view: View) {
        (view as? LinearLayout)?.let { rowView ->
            for (index in 0 until rowView.childCount) {
                disposeViewTree(rowView.getChildAt(index))
            }
        }
    }

    private fun disposeKey(view: View) {
        (view as? XmlKeyView)?.dispose()
    }

    /**
     * Depth-first walk that disposes every XmlKeyView it meets and descends into every ViewGroup,
     * so keys nested inside strips or columns are reached too.
     */
    private fun disposeViewTree(view: View) {
        disposeKey(view)
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                disposeViewTree(view.getChildAt(index))
            }
        }
    }

    /**
     * Each child is disposed before removal, working from the last child so that the indices stay
     * valid.
     */
    private fun removeAllViewsWithDispose(rowView: LinearLayout) {
        while (rowView.childCount > 0) {
            disposeViewTree(rowView.getChildAt(rowView.childCount - 1))
            rowView.removeViewAt(rowView.childCount - 1)
        }
    }

    private fun removeAllRowsWithDispose() {
        while (childCount > 0) {
            disposeViewTree(getChildAt(childCount - 1))
            removeViewAt(childCount - 1)
        }
    }

    /**
     * Used only by the strip path, which creates a new key view for every render.
     */
    private fun createBoundKeyView(
        keySpec: XmlKeyRenderSpec,
        palette: XmlKeyboardPalette,
        isShiftActive: Boolean,
        suppressCharacterPopup: Boolean,
    ): XmlKeyView {
        return XmlKeyView(context, callbacks).apply {
            bind(
                spec = keySpec,
                palette = palette,
                popupWindow = popupWindow,
                isShiftActive = isShiftActive,
                suppressCharacterPopup = suppressCharacterPopup,
                sizeProfile = sizeProfile,
            )
            layoutParams = keyLayoutParams(keySpec.weight)
        }
    }

    /**
     * The strip takes weight 3 among the row's key weights and sits 1dp further in on each side
     * than a key. Its tabs split its width equally at weight 1 and fill its height. Its weight
     * also lets updateExistingSymbolTabStripLayoutParams recognise it later.
     */
    private fun createSymbolTabStrip(
        tabs: List<XmlKeyRenderSpec>,
        palette: XmlKeyboardPalette,
        isShiftActive: Boolean,
        suppressCharacterPopup: Boolean,
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            clipChildren = false
            clipToPadding = false
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(palette.symbolTabContainerBg)
                setStroke(context.dpToPx(1f), palette.symbolTabContainerBorder)
                cornerRadius = context.dpToPx(sizeProfile.cornerRadiusDp).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(
                0,
                getKeyHeightPx(),
                XmlKeyboardRowsView.SymbolTabStripWeight,
            ).apply {
                leftMargin = context.dpToPx(metrics.keyHorizontalMarginDp + 1f)
                rightMargin = context.dpToPx(metrics.keyHorizontalMarginDp + 1f)
                topMargin = context.dpToPx(metrics.keyVerticalMarginDp)
                bottomMargin = context.dpToPx(metrics.keyVerticalMarginDp)
            }
            tabs.forEach { tab ->
                addView(
                    XmlKeyView(context, callbacks).apply {
                        bind(
                            spec = tab,
                            palette = palette,
                            popupWindow = popupWindow,
                            isShiftActive = isShiftActive,
                            suppressCharacterPopup = suppressCharacterPopup,
                            sizeProfile = sizeProfile,
                        )
                        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    },
                )
            }
        }
    }

    /**
     * Returns the index of the last tab in the run, not an exclusive end, so callers use tabEnd +
     * 1.
     */
    private fun findSymbolTabEnd(keys: List<XmlKeyRenderSpec>, startIndex: Int): Int {
        var endIndex = startIndex
        while (endIndex + 1 < keys.size && keys[endIndex + 1].kind == XmlKeyKind.SYMBOL_TAB) {
            endIndex += 1
        }
        return endIndex
    }

    /**
     * Width 0 with a weight makes keys share the row's free width in proportion. For weights 1, 1
     * and 2, the third key gets half of it.
     */
    private fun keyLayoutParams(weight: Float): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(
            0,
            getKeyHeightPx(),
            weight,
        ).apply {
            leftMargin = context.dpToPx(metrics.keyHorizontalMarginDp)
            rightMargin = context.dpToPx(metrics.keyHorizontalMarginDp)
            topMargin = context.dpToPx(metrics.keyVerticalMarginDp)
            bottomMargin = context.dpToPx(metrics.keyVerticalMarginDp)
        }
    }

    /**
     * Views are recognised by type, and then by their current layout params, because no tags are
     * set on them. The when branches are tried in order, so a view matching an earlier type never
     * reaches a later branch. Every ViewGroup is then walked recursively.
     */
    private fun applySizeProfileToExistingViews(view: View) {
        when (view) {
            is XmlKeyView -> {
                view.updateSizeProfile(sizeProfile)
                updateExistingKeyLayoutParams(view)
            }
            is ScrollView -> {
                // Rebuilds the column params with the same values that createNumericLeftColumn
                // uses.
                view.layoutParams = LinearLayout.LayoutParams(
                    0,
                    getNumericLeftColumnViewHeightPx(),
                    1f,
                ).apply {
                    leftMargin = context.dpToPx(metrics.keyHorizontalMarginDp)
                    rightMargin = context.dpToPx(metrics.keyHorizontalMarginDp)
                    topMargin = context.dpToPx(metrics.leftColumnOuterVerticalMarginDp)
                    bottomMargin = context.dpToPx(metrics.leftColumnOuterVerticalMarginDp)
                }
            }
            is TextView -> {
                updateExistingNumericSymbolLayoutParams(view)
            }
            is LinearLayout -> {
                // Every LinearLayout reaches this branch, including rows and columns. The helper
                // changes only views that match the strip's params.
                updateExistingSymbolTabStripLayoutParams(view)
            }
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                applySizeProfileToExistingViews(view.getChildAt(index))
            }
        }
    }

    private fun updateExistingKeyLayoutParams(view: View) {
        val params = view.layoutParams as? LinearLayout.LayoutParams ?: return
        // Only zero-width keys with a positive weight and a fixed height are resized. Tab keys
        // inside strips have MATCH_PARENT height, so they are skipped and follow their strip's
        // height.
        if (params.width != 0 || params.weight <= 0f || params.height == ViewGroup.LayoutParams.MATCH_PARENT) return
        params.height = getKeyHeightPx()
        params.leftMargin = context.dpToPx(metrics.keyHorizontalMarginDp)
        params.rightMargin = context.dpToPx(metrics.keyHorizontalMarginDp)
        params.topMargin = context.dpToPx(metrics.keyVerticalMarginDp)
        params.bottomMargin = context.dpToPx(metrics.keyVerticalMarginDp)
        view.layoutParams = params
    }

    private fun updateExistingNumericSymbolLayoutParams(view: TextView) {
        val params = view.layoutParams as? LinearLayout.LayoutParams ?: return
        // Only symbol rows created with MATCH_PARENT width are resized. Text size is not changed
        // here; the next bind sets it.
        if (params.width != ViewGroup.LayoutParams.MATCH_PARENT) return
        params.height = getNumericLeftSymbolRowHeightPx()
        params.topMargin = context.dpToPx(metrics.keyVerticalMarginDp)
        params.bottomMargin = context.dpToPx(metrics.keyVerticalMarginDp)
        view.layoutParams = params
    }

    private fun updateExistingSymbolTabStripLayoutParams(view: LinearLayout) {
        val params = view.layoutParams as? LinearLayout.LayoutParams ?: return
        // A strip is recognised by width 0 and weight 3. The numeric right column has weight 4 and
        // rows use MATCH_PARENT width, so neither matches.
        if (params.width != 0 || params.weight != SymbolTabStripWeight) return
        params.height = getKeyHeightPx()
        params.leftMargin = context.dpToPx(metrics.keyHorizontalMarginDp + 1f)
        params.rightMargin = context.dpToPx(metrics.keyHorizontalMarginDp + 1f)
        params.topMargin = context.dpToPx(metrics.keyVerticalMarginDp)
        params.bottomMargin = context.dpToPx(metrics.keyVerticalMarginDp)
        view.layoutParams = params
    }

    private fun Context.dpToPx(dp: Float): Int {
        // The conversion truncates toward zero. For example, 0.5dp is 1px at density 2.75 (1.375
        // truncated), but 0px at density 1.5 (0.75 truncated).
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun roundedDrawable(
        color: Int,
        radiusPx: Float,
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = radiusPx
        }
    }

    private fun Int.withAlpha(alpha: Float): Int {
        // Replaces the alpha byte of an ARGB colour and keeps its RGB bits, with alpha clamped to
        // 0..1. For alpha 0.12, 0.12 × 255 = 30.6, which truncates to 30 (0x1E).
        val normalisedAlpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        return (normalisedAlpha shl 24) or (this and 0x00FFFFFF)
    }

    private fun getKeyHeightPx(): Int {
        return context.dpToPx(metrics.keyHeightDp)
    }

    private fun getNumericLeftColumnViewHeightPx(): Int {
        return context.dpToPx(metrics.leftColumnViewHeightDp)
    }

    private fun getNumericLeftSymbolRowHeightPx(): Int {
        // The symbol row height reuses the key height.
        return context.dpToPx(metrics.keyHeightDp)
    }

    private fun numericSymbolTextSizeSp(profile: XmlImeSizeProfile): Float {
        // Numeric symbols are drawn 2sp smaller than the profile's key text.
        return profile.keyTextSizeSp - 2f
    }

    /**
     * SymbolTabStripWeight is both assigned to strips and compared against layout params to find
     * them again. NumericRightRowsWeight holds the same value as the right column weight in
     * renderNumericRows.
     */
    private companion object {
        const val SymbolTabStripWeight = 3f
        const val NumericRightRowsWeight = 4f
    }
}
