/*
 * Drives the keyboard's candidate bar from a render state: it shows or hides the bar and fills a
 * horizontally scrolling row with reusable candidate cells. It floats a pinyin popup above the bar
 * and scrolls the row to an edge picked by XmlKeyboardLayoutResolver. render is the entry point.
 * It compares a content signature and the viewport input with the previous call to decide whether
 * the scroll position must be realigned. Alignment and popup placement are deferred to pre-draw or
 * posted tasks, and a token or the expected pinyin text lets stale tasks drop out. Scrolling near
 * the row's end in Chinese mode asks the callbacks for more candidates, and dispose detaches the
 * listeners and dismisses the popup.
 */
package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.KeyboardType
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlCandidateLayoutDirectionSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlCandidateRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeSizeProfile
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardLayoutResolver
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette
import com.talvirix.keyboard.ime.ui.xml.model.XmlPopupPlacementSpec

/**
 * Wraps an already inflated root view, which must contain views with the four ids looked up below,
 * of the types given. All user actions are reported through callbacks.
 */
class XmlCandidateBarView(
    private val root: View,
    private val callbacks: ImeKeyboardCallbacks,
) {
    private val candidateScroll = root.findViewById<HorizontalScrollView>(R.id.candidateScroll)
    private val candidateContainer = root.findViewById<LinearLayout>(R.id.candidateContainer)
    private val candidateDismissDivider = root.findViewById<View>(R.id.candidateDismissDivider)
    private val candidateDismiss = root.findViewById<ImageButton>(R.id.candidateDismiss)

    /**
     * Pixel sizes are computed once, with the density at construction time, and truncated by
     * dpToPx. For example, 10dp at density 2.75 gives 27px.
     */
    private val candidateHorizontalPaddingPx = dpToPx(root.context, 10f)
    private val pinyinHorizontalInsetPx = dpToPx(root.context, 8f)
    private val pinyinVerticalOffsetPx = dpToPx(root.context, 4f)
    /**
     * How close, in pixels, the scroll position must come to the right end of the row before more
     * candidates are requested.
     */
    private val loadMoreEdgeThresholdPx = dpToPx(root.context, 64f)
    private val candidateCornerRadiusPx = dpToPx(root.context, 5f).toFloat()
    private val candidatePressedTranslationYPx = dpToPx(root.context, 0.5f).toFloat()
    private val cloudBadgeSizePx = dpToPx(root.context, 10f)
    private val cloudBadgeInsetPx = dpToPx(root.context, 2f)
    /**
     * Null results from font loading are stored as well, so a font that failed to load is not
     * looked up again.
     */
    private val typefaceCache = mutableMapOf<Int, Typeface?>()
    private var sizeProfile: XmlImeSizeProfile = XmlImeSizeProfile.Default
    /**
     * Kept so the scroll listener and posted popup work can check the current keyboard type
     * outside render.
     */
    private var latestKeyboardType: KeyboardType? = null
    /**
     * Null means the next visible render counts as a content change.
     */
    private var lastContentSignature: String? = null
    private var lastViewportInput: String? = null
    private var wasShowing = false
    /**
     * Raised by every alignment request, by hiding and by dispose; pending alignment callbacks act
     * only while their captured value still equals it.
     */
    private var viewportAlignmentToken = 0

    /**
     * Created on first use and reused afterwards; hiding dismisses it but keeps the instance.
     */
    private var pinyinPopup: PopupWindow? = null
    /**
     * Set to the text a posted popup update expects to show. Hiding clears it, and a newer text
     * replaces it, so older posted updates bail out.
     */
    private var expectedPinyinText: String? = null

    /**
     * The popup lives in its own window and would stay on screen after the bar leaves its window,
     * so detaching dismisses it.
     */
    private val attachStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        override fun onViewDetachedFromWindow(v: View) {
            hidePinyinPopup()
        }
    }

    init {
        candidateDismiss.contentDescription = "Dismiss candidates"
        candidateDismiss.setOnClickListener { callbacks.onCandidateDismiss() }
        candidateScroll.setOnScrollChangeListener { _, scrollX, _, _, _ ->
            maybeRequestMoreCandidates(scrollX)
        }
        root.addOnAttachStateChangeListener(attachStateListener)
    }

    /**
     * Returns early only when both the profile and the root's current height already match. This
     * lets a height changed elsewhere be restored even when the profile is unchanged. Otherwise it
     * applies the new height, clears the top padding and resizes the text of existing cells. For
     * example, candidateBarHeightDp 40 at density 2 gives an 80px bar.
     */
    fun updateSizeProfile(profile: XmlImeSizeProfile) {
        if (profile == sizeProfile && root.layoutParams?.height == dpToPx(root.context, profile.candidateBarHeightDp)) {
            return
        }

        sizeProfile = profile
        // The params are changed in place or created, then reassigned so the view requests a new
        // layout.
        root.layoutParams = root.layoutParams.applyFixedHeight(dpToPx(root.context, profile.candidateBarHeightDp))
        root.setPadding(root.paddingLeft, 0, root.paddingRight, root.paddingBottom)
        updateCandidateTextSizes()
    }

    /**
     * Run on every state change. It picks visibility, colors and content, then the popup, and last
     * decides whether to realign the scroll position. That decision uses the change flags computed
     * before the fields are updated.
     */
    fun render(
        state: ImeKeyboardRenderState,
        palette: XmlKeyboardPalette,
    ) {
        latestKeyboardType = state.keyboardState.currentType
        val candidates = XmlKeyboardLayoutResolver.resolveCandidates(
            keyboardType = state.keyboardState.currentType,
            showCandidatePinyin = state.showCandidatePinyin,
            candidates = state.candidates,
        )
        val shouldShow = XmlKeyboardLayoutResolver.shouldShowCandidateBar(state)
        // Colors are applied before the visibility check, so a hidden bar still carries the latest
        // palette.
        root.setBackgroundColor(palette.candidateBarBackground)
        candidateDismissDivider.setBackgroundColor(palette.candidateBarDividerColor)
        candidateDismiss.imageTintList = ColorStateList.valueOf(palette.candidateTextColor)

        // When hidden, the state is reset so that the next visible render counts as a fresh show.
        // Raising the token cancels any pending alignment.
        if (!shouldShow) {
            hidePinyinPopup()
            viewportAlignmentToken++
            lastContentSignature = null
            lastViewportInput = null
            wasShowing = false
            root.visibility = View.GONE
            return
        }

        root.visibility = View.VISIBLE
        val isUyghur = state.keyboardState.currentType == KeyboardType.UYGHUR
        // Must run before alignment is decided, because a direction change is one of the triggers.
        val focusChanged = bindLayoutDirection(isUyghur)

        val contentSignature = buildContentSignature(
            isUyghur = isUyghur,
            isChineseDictLoading = state.isChineseDictLoading,
            candidates = candidates,
        )
        // The signature is compared with the previous one before it is replaced further down.
        val contentChanged = contentSignature != lastContentSignature
        val viewportInput = XmlKeyboardLayoutResolver.resolveCandidateViewportInput(
            isUyghur = isUyghur,
            rawInput = state.rawInput,
            displayText = state.displayText,
        )
        val rawInputChanged = viewportInput != lastViewportInput

        // While the dictionary loads, a single loading cell replaces the candidates.
        if (state.isChineseDictLoading) {
            bindLoadingRow(palette)
        } else {
            bindCandidates(
                candidates = candidates,
                palette = palette,
            )
        }

        lastContentSignature = contentSignature
        renderPinyinPopup(state, palette)
        // shouldShow is passed as true because the hidden case has already returned.
        val viewportRequest = XmlKeyboardLayoutResolver.resolveCandidateViewportAlignmentRequest(
            shouldShow = true,
            wasShowing = wasShowing,
            directionChanged = focusChanged,
            contentChanged = contentChanged,
            inputChanged = rawInputChanged,
            isUyghur = isUyghur,
        )
        // Updated only after the request is resolved, so the resolver sees the previous show state
        // and input.
        wasShowing = true
        lastViewportInput = viewportInput
        if (viewportRequest.shouldAlign) {
            alignCandidateViewport(viewportRequest.focusDirection)
        }
    }

    /**
     * Asks for more only in Chinese mode, while visible and when the content is wider than the
     * viewport. For example, a 1000px viewport and 1500px content give maxScrollX 500. At density
     * 2 the threshold is 128px, so any scrollX of 372 or more calls onLoadMoreCandidates. This
     * happens on every scroll change that lands in that zone.
     */
    private fun maybeRequestMoreCandidates(scrollX: Int = candidateScroll.scrollX) {
        if (latestKeyboardType != KeyboardType.CHINESE) return
        if (root.visibility != View.VISIBLE) return
        val viewportWidth = candidateScroll.width
        val contentWidth = candidateContainer.width
        if (viewportWidth <= 0 || contentWidth <= viewportWidth) return
        val maxScrollX = contentWidth - viewportWidth
        if (maxScrollX - scrollX <= loadMoreEdgeThresholdPx) {
            callbacks.onLoadMoreCandidates()
        }
    }

    /**
     * Returns true when the container's or the root's direction differs from the spec, comparing
     * before assigning.
     */
    private fun bindLayoutDirection(isUyghur: Boolean): Boolean {
        val layoutSpec = XmlCandidateLayoutDirectionSpec.from(isUyghur)
        val direction = layoutSpec.layoutDirection
        val focusChanged = candidateContainer.layoutDirection != direction ||
            root.layoutDirection != layoutSpec.rootLayoutDirection
        root.layoutDirection = layoutSpec.rootLayoutDirection
        candidateScroll.isFillViewport = layoutSpec.fillViewportWidth
        candidateScroll.layoutDirection = direction
        candidateContainer.layoutDirection = direction
        candidateContainer.gravity = layoutSpec.horizontalGravity or Gravity.CENTER_VERTICAL
        // The minimum width is set now and again after a post, because the scroll view's width can
        // still be 0 before its first layout.
        if (layoutSpec.fillViewportWidth) {
            candidateContainer.minimumWidth = candidateScroll.width
            candidateScroll.post {
                candidateContainer.minimumWidth = candidateScroll.width
            }
        }
        return focusChanged
    }

    /**
     * Registers both a pre-draw listener and a posted task. The pre-draw listener removes itself
     * and aligns if its token is still current. The posted task removes the listener and stops if
     * the token is stale. If no layout is pending, it removes the listener and aligns at once;
     * otherwise it leaves the work to the pre-draw pass.
     */
    private fun alignCandidateViewport(focusDirection: Int) {
        // Each request gets a token; stale pre-draw or posted callbacks are ignored.
        val token = ++viewportAlignmentToken
        lateinit var preDrawListener: ViewTreeObserver.OnPreDrawListener
        // Captured because the view's tree observer can be replaced on attach. Removal tries the
        // current observer first and falls back to this one while it is alive.
        val observer = candidateContainer.viewTreeObserver
        preDrawListener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (candidateContainer.viewTreeObserver.isAlive) {
                    candidateContainer.viewTreeObserver.removeOnPreDrawListener(this)
                } else if (observer.isAlive) {
                    observer.removeOnPreDrawListener(this)
                }
                if (token == viewportAlignmentToken) {
                    alignCandidateViewportNow(focusDirection)
                }
                return true
            }
        }
        observer.addOnPreDrawListener(preDrawListener)
        // Makes the row at least as wide as the viewport before the layout that the pre-draw
        // listener waits for.
        candidateContainer.minimumWidth = candidateScroll.width
        candidateContainer.requestLayout()
        candidateScroll.post {
            if (token != viewportAlignmentToken) {
                if (candidateContainer.viewTreeObserver.isAlive) {
                    candidateContainer.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                } else if (observer.isAlive) {
                    observer.removeOnPreDrawListener(preDrawListener)
                }
                return@post
            }
            if (!candidateContainer.isLayoutRequested) {
                if (candidateContainer.viewTreeObserver.isAlive) {
                    candidateContainer.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                } else if (observer.isAlive) {
                    observer.removeOnPreDrawListener(preDrawListener)
                }
                alignCandidateViewportNow(focusDirection)
            }
        }
    }

    /**
     * Skipped while the scroll view has no width, since there is nothing to scroll yet. The
     * minimum width is refreshed first so fullScroll sees the final content size.
     */
    private fun alignCandidateViewportNow(focusDirection: Int) {
        if (candidateScroll.width <= 0) return
        candidateContainer.minimumWidth = candidateScroll.width
        candidateScroll.fullScroll(focusDirection)
    }

    /**
     * Reuses cells by position: extra children are removed from the end, missing ones are
     * appended, and every cell is rebound. For example, 5 children and 3 candidates remove indices
     * 4 and then 3.
     */
    private fun bindCandidates(
        candidates: List<XmlCandidateRenderSpec>,
        palette: XmlKeyboardPalette,
    ) {
        while (candidateContainer.childCount > candidates.size) {
            candidateContainer.removeViewAt(candidateContainer.childCount - 1)
        }

        while (candidateContainer.childCount < candidates.size) {
            candidateContainer.addView(createCandidateView())
        }

        candidates.forEachIndexed { index, candidate ->
            val container = candidateContainer.getChildAt(index) as FrameLayout
            val textView = candidateTextView(container)
            val cloudBadge = candidateBadgeView(container)
            val typeface = getCachedTypeface(candidate.fontResId)
            container.contentDescription = candidate.text
            // Each cell stays left-to-right even when the row itself is right-to-left.
            container.layoutDirection = View.LAYOUT_DIRECTION_LTR
            // Reports originalIndex rather than the cell's position in the row.
            container.setOnClickListener {
                callbacks.onCandidateClick(candidate.originalIndex)
            }
            bindCandidatePressedFeedback(
                view = container,
                palette = palette,
            )

            textView.text = candidate.text
            textView.contentDescription = candidate.text
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, candidateTextSizeSp(sizeProfile))
            textView.setTextColor(
                if (candidate.isPrimary) {
                    palette.candidateTextSelectedColor
                } else {
                    palette.candidateTextColor
                },
            )
            textView.typeface = withCandidateWeight(typeface, candidate.isPrimary)
            textView.setPadding(candidateHorizontalPaddingPx, 0, candidateHorizontalPaddingPx, 0)
            val badgeParams = cloudBadge.layoutParams as FrameLayout.LayoutParams
            // The params are reassigned only when gravity differs, which avoids a layout request
            // on every render.
            if (badgeParams.gravity != candidate.cloudBadgeGravity) {
                badgeParams.gravity = candidate.cloudBadgeGravity
                cloudBadge.layoutParams = badgeParams
            }
            // An alpha of 0.72 becomes 183 through withAlpha (255 × 0.72 = 183.6, truncated).
            cloudBadge.imageTintList = ColorStateList.valueOf(
                withAlpha(
                    color = palette.candidateTextColor,
                    alpha = 0.72f,
                ),
            )
            cloudBadge.visibility = if (candidate.showsCloudBadge) View.VISIBLE else View.GONE
        }
    }

    /**
     * Reduces the row to one cell, which must not respond to taps. Its listeners and pressed look
     * are cleared, and translation and alpha are reset in case a press was in progress.
     */
    private fun bindLoadingRow(
        palette: XmlKeyboardPalette,
    ) {
        while (candidateContainer.childCount > 1) {
            candidateContainer.removeViewAt(candidateContainer.childCount - 1)
        }
        if (candidateContainer.childCount == 0) {
            candidateContainer.addView(createCandidateView())
        }

        val container = candidateContainer.getChildAt(0) as FrameLayout
        val textView = candidateTextView(container)
        container.contentDescription = LoadingText
        clearCandidatePressedFeedback(container)
        candidateBadgeView(container).visibility = View.GONE
        textView.text = LoadingText
        textView.contentDescription = LoadingText
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, candidateTextSizeSp(sizeProfile))
        textView.setTextColor(palette.candidatePinyinColor)
        textView.typeface = getCachedTypeface(R.font.alibaba_health)
        textView.setPadding(candidateHorizontalPaddingPx, 0, candidateHorizontalPaddingPx, 0)
        textView.translationY = 0f
        textView.alpha = 1f
    }

    /**
     * Empty resolved text hides the popup. Otherwise the popup is created if needed, and text,
     * size and position are set in a posted task after the root has been laid out. That task drops
     * out if the root is detached or not visible, the type is no longer Chinese, or a later call
     * changed expectedPinyinText.
     */
    private fun renderPinyinPopup(
        state: ImeKeyboardRenderState,
        palette: XmlKeyboardPalette,
    ) {
        val pinyinText = XmlKeyboardLayoutResolver.resolveCandidatePinyinText(state)

        if (pinyinText.isEmpty()) {
            hidePinyinPopup()
            return
        }

        expectedPinyinText = pinyinText

        val existingTextView = pinyinPopup?.contentView as? TextView
        val textView = existingTextView ?: createPinyinTextView().also { view ->
            pinyinPopup = PopupWindow(view, WRAP_CONTENT, WRAP_CONTENT, false).apply {
                isOutsideTouchable = false
                isClippingEnabled = false
                // Transparent window background; the text view draws its own rounded background.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }

        root.post {
            if (!root.isAttachedToWindow || root.visibility != View.VISIBLE ||
                latestKeyboardType != KeyboardType.CHINESE || expectedPinyinText != pinyinText) {
                return@post
            }

            textView.text = pinyinText
            textView.setTextColor(palette.candidatePinyinColor)
            textView.background = createPinyinPopupBackground(palette)

            val maxWidth = XmlKeyboardLayoutResolver.resolveCandidatePinyinMaxWidth(
                rootWidthPx = root.width,
                horizontalInsetPx = pinyinHorizontalInsetPx,
                fallbackWidthPx = root.resources.displayMetrics.widthPixels,
            )
            // A non-positive width from the resolver means the popup cannot be shown.
            if (maxWidth <= 0) {
                hidePinyinPopup()
                return@post
            }
            textView.maxWidth = maxWidth
            // Measures with at most maxWidth and an unbounded height to get the popup's natural
            // size before it is shown.
            val widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            textView.measure(widthSpec, heightSpec)

            val location = IntArray(2)
            root.getLocationInWindow(location)
            val popupWidth = textView.measuredWidth.coerceAtMost(maxWidth)
            val rootView = root.rootView
            val rootLocation = IntArray(2)
            rootView.getLocationInWindow(rootLocation)
            // The desired spot is the bar's left edge plus the inset, and its top minus the popup
            // height and the offset. For example, a bar at y 1500, a 40px popup and an 8px offset
            // give y 1452.
            val initialX = location[0] + pinyinHorizontalInsetPx
            val initialY = location[1] - textView.measuredHeight - pinyinVerticalOffsetPx
            val displayWidth = root.resources.displayMetrics.widthPixels
            val displayHeight = root.resources.displayMetrics.heightPixels
            // Falls back to the display size when the root view has not been measured.
            val rawViewWidth = rootView.width.takeIf { it > 0 } ?: displayWidth
            val rawViewHeight = rootView.height.takeIf { it > 0 } ?: displayHeight
            val placement = XmlPopupPlacementSpec.clampToViewport(
                desiredX = initialX,
                desiredY = initialY,
                desiredWidth = popupWidth,
                desiredHeight = textView.measuredHeight,
                viewportLeftInWindowPx = rootLocation[0],
                viewportTopInWindowPx = rootLocation[1],
                viewportWidthPx = rawViewWidth,
                viewportHeightPx = rawViewHeight,
                allowTopOverflow = true,
            )

            // A showing popup is moved and resized in place. Otherwise its size is set and it is
            // shown with NO_GRAVITY, so x and y act as window coordinates of root.rootView.
            pinyinPopup?.apply {
                if (isShowing) {
                    update(placement.xPx, placement.yPx, placement.widthPx, placement.heightPx)
                } else {
                    width = placement.widthPx
                    height = placement.heightPx
                    showAtLocation(root.rootView, Gravity.NO_GRAVITY, placement.xPx, placement.yPx)
                }
            }
        }
    }

    /**
     * Uses the bar's background color, so the popup matches the bar.
     */
    private fun createPinyinPopupBackground(palette: XmlKeyboardPalette): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(palette.candidateBarBackground)
            cornerRadius = candidateCornerRadiusPx
        }
    }

    /**
     * The expected text is cleared first, so any posted update still queued returns without
     * showing the popup again.
     */
    private fun hidePinyinPopup() {
        expectedPinyinText = null
        pinyinPopup?.dismiss()
    }

    /**
     * Raising the token makes pending alignment callbacks do nothing.
     */
    fun dispose() {
        hidePinyinPopup()
        viewportAlignmentToken++
        candidateScroll.setOnScrollChangeListener(null)
        root.removeOnAttachStateChangeListener(attachStateListener)
    }

    /**
     * The order of addView matters: candidateTextView and candidateBadgeView read children 0 and
     * 1.
     */
    private fun createCandidateView(): FrameLayout {
        return CandidateItemContainer(root.context).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            addView(createCandidateTextView())
            addView(createCandidateBadgeView())
        }
    }

    private fun createCandidateTextView(): TextView {
        return TextView(root.context).apply {
            // Excluding font padding keeps the glyphs centered vertically in the bar height.
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.CENTER)
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            textDirection = View.TEXT_DIRECTION_LOCALE
            layoutDirection = View.LAYOUT_DIRECTION_LOCALE
            setTextSize(TypedValue.COMPLEX_UNIT_SP, candidateTextSizeSp(sizeProfile))
        }
    }

    /**
     * A badge of fixed size in the top-end corner, hidden until a candidate asks for it and
     * skipped by accessibility services.
     */
    private fun createCandidateBadgeView(): ImageView {
        return ImageView(root.context).apply {
            layoutParams = FrameLayout.LayoutParams(
                cloudBadgeSizePx,
                cloudBadgeSizePx,
                Gravity.TOP or Gravity.END,
            ).apply {
                topMargin = cloudBadgeInsetPx
                marginStart = cloudBadgeInsetPx
                marginEnd = cloudBadgeInsetPx
            }
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(R.drawable.ime_ic_cloud_badge)
            visibility = View.GONE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    private fun candidateTextView(container: FrameLayout): TextView {
        return container.getChildAt(0) as TextView
    }

    private fun candidateBadgeView(container: FrameLayout): ImageView {
        return container.getChildAt(1) as ImageView
    }

    /**
     * Cells of the private container class get cached drawables and a listener installed once. Any
     * other view gets fresh drawables and a new listener on each call.
     */
    private fun bindCandidatePressedFeedback(
        view: View,
        palette: XmlKeyboardPalette,
    ) {
        if (view is CandidateItemContainer) {
            bindCachedCandidatePressedFeedback(
                container = view,
                palette = palette,
            )
            return
        }

        val normalBackground = ColorDrawable(Color.TRANSPARENT)
        val pressedBackground = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(
                withAlpha(
                    color = palette.candidateTextSelectedColor,
                    alpha = if (isDarkPalette(palette)) 0.18f else 0.12f,
                ),
            )
            cornerRadius = candidateCornerRadiusPx
        }
        // Consumes down, move, up and cancel, so the view's own click handling never runs. A click
        // happens only through performClick on an up inside the bounds. Moving out only removes
        // the pressed look, so releasing back inside still clicks. When the scroll view takes over
        // a drag, the cell receives cancel and resets without clicking.
        view.setOnTouchListener { touchedView, event ->
            val isInsideView = event.x in 0f..touchedView.width.toFloat() &&
                event.y in 0f..touchedView.height.toFloat()
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    applyCandidatePressedState(
                        view = view,
                        pressed = true,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                    )
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    applyCandidatePressedState(
                        view = view,
                        pressed = isInsideView,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                    )
                    true
                }
                MotionEvent.ACTION_UP -> {
                    applyCandidatePressedState(
                        view = view,
                        pressed = false,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                    )
                    if (isInsideView) {
                        touchedView.performClick()
                    }
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    applyCandidatePressedState(
                        view = view,
                        pressed = false,
                        normalBackground = normalBackground,
                        pressedBackground = pressedBackground,
                    )
                    true
                }
                else -> false
            }
        }

        // Starts every bind unpressed.
        applyCandidatePressedState(
            view = view,
            pressed = false,
            normalBackground = normalBackground,
            pressedBackground = pressedBackground,
        )
    }

    private fun bindCachedCandidatePressedFeedback(
        container: CandidateItemContainer,
        palette: XmlKeyboardPalette,
    ) {
        // The pressed drawable is rebuilt only when the palette colors it depends on change.
        val paletteKey = palette.candidateTextSelectedColor * 31 + palette.keyboardBackground
        // The key starts as null, so the first bind always sets the drawable up.
        if (container.feedbackPaletteKey != paletteKey) {
            container.pressedBackground.apply {
                shape = GradientDrawable.RECTANGLE
                setColor(
                    withAlpha(
                        color = palette.candidateTextSelectedColor,
                        alpha = if (isDarkPalette(palette)) 0.18f else 0.12f,
                    ),
                )
                cornerRadius = candidateCornerRadiusPx
            }
            container.feedbackPaletteKey = paletteKey
        }

        // Installed once per container. The flag is cleared by clearCandidatePressedFeedback, so a
        // cell that showed the loading text gets the listener back on its next candidate bind.
        if (!container.feedbackListenerInstalled) {
            container.setOnTouchListener { touchedView, event ->
                val isInsideView = event.x in 0f..touchedView.width.toFloat() &&
                    event.y in 0f..touchedView.height.toFloat()
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        applyCandidatePressedState(
                            view = container,
                            pressed = true,
                            normalBackground = container.normalBackground,
                            pressedBackground = container.pressedBackground,
                        )
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        applyCandidatePressedState(
                            view = container,
                            pressed = isInsideView,
                            normalBackground = container.normalBackground,
                            pressedBackground = container.pressedBackground,
                        )
                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        applyCandidatePressedState(
                            view = container,
                            pressed = false,
                            normalBackground = container.normalBackground,
                            pressedBackground = container.pressedBackground,
                        )
                        if (isInsideView) {
                            touchedView.performClick()
                        }
                        true
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        applyCandidatePressedState(
                            view = container,
                            pressed = false,
                            normalBackground = container.normalBackground,
                            pressedBackground = container.pressedBackground,
                        )
                        true
                    }
                    else -> false
                }
            }
            container.feedbackListenerInstalled = true
        }

        // Resets a reused cell that may still look pressed from an earlier touch.
        applyCandidatePressedState(
            view = container,
            pressed = false,
            normalBackground = container.normalBackground,
            pressedBackground = container.pressedBackground,
        )
    }

    /**
     * Removes listeners and background and undoes the pressed shift and fade, so the cell shows no
     * press reaction.
     */
    private fun clearCandidatePressedFeedback(container: FrameLayout) {
        container.setOnClickListener(null)
        container.setOnTouchListener(null)
        container.background = null
        container.translationY = 0f
        container.alpha = 1f
        (container as? CandidateItemContainer)?.feedbackListenerInstalled = false
    }

    /**
     * Pressed means the press background, a shift down of 0.5dp and alpha 0.94. Unpressed restores
     * the transparent background, no shift and full alpha.
     */
    private fun applyCandidatePressedState(
        view: View,
        pressed: Boolean,
        normalBackground: ColorDrawable,
        pressedBackground: GradientDrawable,
    ) {
        view.isPressed = pressed
        view.background = if (pressed) pressedBackground else normalBackground
        view.translationY = if (pressed) candidatePressedTranslationYPx else 0f
        view.alpha = if (pressed) 0.94f else 1f
    }

    /**
     * Uses a fixed 13sp size that ignores the size profile, and a fixed font resource.
     */
    private fun createPinyinTextView(): TextView {
        return TextView(root.context).apply {
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            typeface = getCachedTypeface(R.font.alibaba_health)
            setPadding(
                dpToPx(root.context, 6f),
                dpToPx(root.context, 2f),
                dpToPx(root.context, 6f),
                dpToPx(root.context, 2f),
            )
        }
    }

    /**
     * Joins the Uyghur flag, the loading flag and each candidate's index, text, source and badge
     * corner. For example, Latin script, not loading and one candidate with index 0 and text "ab"
     * give "false|false|0:ab:" followed by the source, ':' and the corner. Colors and the primary
     * flag are not part of it.
     */
    private fun buildContentSignature(
        isUyghur: Boolean,
        isChineseDictLoading: Boolean,
        candidates: List<XmlCandidateRenderSpec>,
    ): String {
        return buildString {
            append(isUyghur)
            append('|')
            append(isChineseDictLoading)
            candidates.forEach { candidate ->
                append('|')
                append(candidate.originalIndex)
                append(':')
                append(candidate.text)
                append(':')
                append(candidate.source)
                append(':')
                append(candidate.cloudBadgeCorner)
            }
        }
    }

    /**
     * containsKey tells a cached null apart from a font never looked up.
     */
    private fun getCachedTypeface(fontResId: Int): Typeface? {
        if (!typefaceCache.containsKey(fontResId)) {
            typefaceCache[fontResId] = ResourcesCompat.getFont(root.context, fontResId)
        }
        return typefaceCache[fontResId]
    }

    /**
     * Only API 28 and later can build a typeface with weight 500 from a base family. On older
     * versions the primary candidate keeps the base weight.
     */
    private fun withCandidateWeight(typeface: Typeface?, isPrimary: Boolean): Typeface {
        val base = typeface ?: Typeface.DEFAULT
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isPrimary) {
            Typeface.create(base, CandidateFontWeightMedium, false)
        } else {
            base
        }
    }

    /**
     * Truncates toward zero, so small values can vanish. For example, 0.5dp at density 1.5 is 0.75
     * and becomes 0, which removes the press shift.
     */
    private fun dpToPx(context: Context, dp: Number): Int {
        return (dp.toFloat() * context.resources.displayMetrics.density).toInt()
    }

    private fun updateCandidateTextSizes() {
        val textSizeSp = candidateTextSizeSp(sizeProfile)
        for (index in 0 until candidateContainer.childCount) {
            (candidateContainer.getChildAt(index) as? FrameLayout)
                ?.let(::candidateTextView)
                ?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        }
    }

    /**
     * Candidate text is 3sp smaller than key text; for example, 18sp keys give 15sp candidates.
     */
    private fun candidateTextSizeSp(profile: XmlImeSizeProfile): Float {
        return profile.keyTextSizeSp - 3f
    }

    /**
     * Null params become new params with full width and the given height. Existing params only
     * have their height changed.
     */
    private fun ViewGroup.LayoutParams?.applyFixedHeight(heightPx: Int): ViewGroup.LayoutParams {
        val params = this ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
        if (params.height != heightPx) {
            params.height = heightPx
        }
        return params
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte, after clamping to 0..1. For example, 0.12
     * gives 30 (30.6 truncated) and 0.18 gives 45.
     */
    private fun withAlpha(color: Int, alpha: Float): Int {
        val safeAlpha = alpha.coerceIn(0f, 1f)
        val alphaInt = (255f * safeAlpha).toInt()
        return (color and 0x00FFFFFF) or (alphaInt shl 24)
    }

    /**
     * A keyboard background with luminance below 0.5 counts as dark, which selects the stronger
     * 0.18 press tint.
     */
    private fun isDarkPalette(palette: XmlKeyboardPalette): Boolean {
        return Color.luminance(palette.keyboardBackground) < 0.5f
    }

    private companion object {
        const val LoadingText = "词库加载中..."
        /**
         * 500 is the medium step on the 100 to 900 font weight scale.
         */
        const val CandidateFontWeightMedium = 500
    }

    /**
     * A cell that keeps its own press drawables, the palette key they were built for and whether
     * its touch listener is installed. Rebinding it therefore allocates nothing.
     */
    private class CandidateItemContainer(context: Context) : FrameLayout(context) {
        val normalBackground = ColorDrawable(Color.TRANSPARENT)
        val pressedBackground = GradientDrawable()
        var feedbackPaletteKey: Int? = null
        var feedbackListenerInstalled = false
    }
}
