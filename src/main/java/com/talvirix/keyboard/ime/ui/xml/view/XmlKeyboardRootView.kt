/*
 * Hosts an input-method keyboard inside a FrameLayout that wraps an inflated XML layout: the
 * toolbar, translation bar, candidate bar, a rows container and a recording overlay, with a
 * height-adjust view stacked on top. render stores the latest state and pushes a derived palette
 * and that state into each child helper, and it requests a new layout when the effective height
 * level changes. onMeasure turns the available height, the navigation-bar inset and the current
 * panel content into viewport and measure specs, measures the inflated content at its natural
 * height, and keeps the result for onLayout. onLayout places and vertically scales the content
 * from that stored spec. lastRenderState is read during measure and layout, so the floating-mode
 * behaviour only applies after the first render.
 */
package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.talvirix.keyboard.LanguageManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.KeyboardPresentationMode
import com.talvirix.keyboard.ime.ui.KeyboardTheme
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.model.XmlCompositionDisplayUpdateSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeViewportLayoutSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardLayoutResolver
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardRootMeasureSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlNavigationBarInsetSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlPanelContent
import com.talvirix.keyboard.ime.ui.xml.model.XmlPanelHostRenderPolicy
import com.talvirix.keyboard.ime.ui.xml.model.XmlRowsContainerHeightSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlRowsRenderSignature

/**
 * The single callbacks instance is passed to every child helper, and it also receives composition
 * display updates from this view.
 */
class XmlKeyboardRootView @JvmOverloads constructor(
    context: Context,
    private val callbacks: ImeKeyboardCallbacks,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * The inflated layout root is measured and laid out directly by this view, not by
     * FrameLayout's default logic, and it is scaled vertically in onLayout.
     */
    private val inflatedRoot: View
    private val toolbarRoot: View
    private val translationBarRoot: View
    private val candidateBarRoot: View
    /**
     * The rows container holds rowsView and panelHostView on top of each other, and its height is
     * set during measure from currentPanelContent.
     */
    private val rowsContainer: FrameLayout
    private val recordingOverlayRoot: View
    private val toolbarView: XmlKeyboardToolbarView
    private val translationBarView: XmlTranslationBarView
    private val candidateBarView: XmlCandidateBarView
    private val rowsView: XmlKeyboardRowsView
    private val panelHostView: XmlPanelHostView
    private val recordingOverlayView: XmlRecordingOverlayView
    /**
     * The height-adjust view is a direct child of this root, sized exactly to the root's measured
     * size.
     */
    private val heightAdjustView: XmlKeyboardHeightAdjustView

    /**
     * The last render state is kept so the panel host can trigger a re-render, and so measure and
     * layout can read the presentation mode; while it is null the keyboard is treated as not
     * floating.
     */
    private var lastRenderState: ImeKeyboardRenderState? = null
    /**
     * This signature lets renderRows skip rebuilding the key rows when nothing relevant has
     * changed.
     */
    private var lastRowsSignature: XmlRowsRenderSignature? = null
    /**
     * The panel content from the latest render, read by applyRowsContainerHeight on the next
     * measure pass.
     */
    private var currentPanelContent: XmlPanelContent = XmlPanelContent.KEYS
    /**
     * The height level stays 0 until the first render and is forced to 0 while floating; onMeasure
     * and onLayout both read it.
     */
    private var keyboardHeightLevel = 0
    /**
     * The bottom navigation-bar inset exactly as the window reports it; it is normalized each time
     * it is used.
     */
    private var rawNavigationBarBottomInsetPx = 0
    /**
     * The spec computed by the latest onMeasure; onLayout rebuilds a partial one only when this is
     * still null.
     */
    private var lastMeasureSpec: XmlKeyboardRootMeasureSpec? = null
    private var lastCompositionDisplayUpdateSpec: XmlCompositionDisplayUpdateSpec? = null
    /**
     * Holds the raw and normalized inset pair while they differ, and is reset to null once they
     * match.
     */
    private var lastLoggedInsetAdjustment: Pair<Int, Int>? = null

    init {
        // Clipping is off so that children, including the scaled content, may draw outside their
        // own bounds.
        setClipChildren(false)
        setClipToPadding(false)
        // Passing attachToRoot true makes the inflated layout a child of this view, so the
        // findViewById calls below search it.
        LayoutInflater.from(context).inflate(R.layout.ime_keyboard_xml_host, this, true)
        inflatedRoot = findViewById(R.id.imeXmlRoot)
        toolbarRoot = findViewById(R.id.imeXmlToolbar)
        translationBarRoot = findViewById(R.id.imeXmlTranslationHost)
        candidateBarRoot = findViewById(R.id.imeXmlCandidateBar)
        rowsContainer = findViewById(R.id.imeXmlRowsContainer)
        recordingOverlayRoot = findViewById(R.id.imeXmlRecordingOverlay)
        toolbarView = XmlKeyboardToolbarView(toolbarRoot, callbacks)
        translationBarView = XmlTranslationBarView(translationBarRoot, callbacks)
        candidateBarView = XmlCandidateBarView(candidateBarRoot, callbacks)
        rowsView = XmlKeyboardRowsView(context, callbacks)
        // The panel host can ask for a full re-render with the last state; before any render this
        // callback does nothing.
        panelHostView = XmlPanelHostView(context, callbacks) {
            lastRenderState?.let(::render)
        }
        recordingOverlayView = XmlRecordingOverlayView(recordingOverlayRoot)
        heightAdjustView = XmlKeyboardHeightAdjustView(context, callbacks)
        // The rows view and the panel host share the container; renderRows decides which one is
        // visible.
        rowsContainer.addView(
            rowsView,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ),
        )
        rowsContainer.addView(
            panelHostView,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ),
        )
        // Because this view is added after the inflated layout, it draws above it and covers the
        // whole root.
        addView(
            heightAdjustView,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ),
        )
        // The insets are returned without being consumed. A layout is requested only on a real
        // change, for example 0 to 48 px, which makes onMeasure recompute with the new inset.
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            val navigationBarBottom =
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            if (navigationBarBottom != rawNavigationBarBottomInsetPx) {
                rawNavigationBarBottomInsetPx = navigationBarBottom
                requestLayout()
            }
            insets
        }
    }

    /**
     * The layout direction is applied first so every child renders with the right direction. The
     * theme colors come from the dark-mode flag. For example, a floating keyboard at level 2 is
     * treated as level 0.
     */
    fun render(state: ImeKeyboardRenderState) {
        lastRenderState = state
        applyKeyboardChromeLayoutDirection()
        val palette = XmlKeyboardPalette.from(KeyboardTheme.getColors(state.keyboardState.isDarkMode))
        setBackgroundColor(palette.keyboardBackground)
        inflatedRoot.setBackgroundColor(palette.keyboardBackground)
        // A floating keyboard always uses the base height level.
        val nextKeyboardHeightLevel =
            if (state.keyboardState.presentationMode == KeyboardPresentationMode.FLOATING) {
                0
            } else {
                state.keyboardState.keyboardHeightLevel
            }
        // onMeasure reads keyboardHeightLevel, so a change needs a new layout pass.
        if (keyboardHeightLevel != nextKeyboardHeightLevel) {
            keyboardHeightLevel = nextKeyboardHeightLevel
            requestLayout()
        }
        toolbarView.render(state, palette)
        translationBarView.render(state, palette)
        candidateBarView.render(state, palette)
        renderRows(state, palette)
        recordingOverlayView.render(state, palette)
        heightAdjustView.render(state, palette)
        // The composition notification comes last, after every child has rendered this state.
        notifyCompositionDisplayChanged(state)
    }

    fun dispose() {
        candidateBarView.dispose()
        rowsView.dispose()
        panelHostView.dispose()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecSize = MeasureSpec.getSize(widthMeasureSpec)
        val density = resources.displayMetrics.density
        // An UNSPECIFIED height is passed on as 0 available, which leaves the specs to rely on
        // screenHeightDp as the fallback.
        val availableHeightPx = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            0
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        val screenHeightDp = resources.configuration.screenHeightDp
        // A floating keyboard ignores the navigation-bar inset entirely.
        val effectiveNavigationBarBottomInsetPx = if (isFloatingKeyboard()) {
            0
        } else {
            resolveNavigationBarBottomInsetPx(
                availableHeightPx = availableHeightPx,
                density = density,
            )
        }
        val viewportLayoutSpec = XmlImeViewportLayoutSpec.from(
            availableHeightPx = availableHeightPx,
            density = density,
            fallbackScreenHeightDp = screenHeightDp,
        ).let {
            if (isFloatingKeyboard()) it.asFloating() else it
        }
        // Size profiles and the rows-container height must be applied before inflatedRoot.measure,
        // so that the measured content reflects this viewport.
        applyViewportSpecToAdaptivePanels(
            widthPx = widthSpecSize,
            viewportLayoutSpec = viewportLayoutSpec,
        )
        applyRowsContainerHeight(viewportLayoutSpec, density)
        val widthMeasure = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY)
        // The content is measured at its natural height; the height level, inset and
        // available-height limits are applied afterwards through the spec.
        val heightMeasure = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        inflatedRoot.measure(widthMeasure, heightMeasure)
        // A GONE translation bar counts as 0, so its stale measured height cannot inflate the
        // extra top chrome.
        val translationHeightPx = if (translationBarRoot.visibility == View.GONE) {
            0
        } else {
            translationBarRoot.measuredHeight
        }
        val measureSpec = XmlKeyboardRootMeasureSpec.from(
            contentHeightPx = inflatedRoot.measuredHeight,
            keyboardHeightLevel = keyboardHeightLevel,
            density = density,
            navigationBarBottomInsetPx = effectiveNavigationBarBottomInsetPx,
            availableHeightPx = availableHeightPx,
            fallbackScreenHeightDp = screenHeightDp,
            extraTopChromeHeightPx = translationHeightPx,
            isFloating = isFloatingKeyboard(),
        )
        lastMeasureSpec = measureSpec
        val measuredWidth = resolveSize(widthSpecSize, widthMeasureSpec)
        // The desired height is limited by the available height, or by a fallback derived from
        // screen height, density and height level when none is given.
        val concreteHeight = XmlKeyboardRootMeasureSpec.resolveConstrainedHeightPx(
            desiredHeightPx = measureSpec.measuredHeightPx,
            availableHeightPx = availableHeightPx,
            fallbackAvailableHeightPx = XmlKeyboardRootMeasureSpec.resolveFallbackAvailableHeightPx(
                fallbackScreenHeightDp = screenHeightDp,
                density = density,
                keyboardHeightLevel = keyboardHeightLevel,
            ),
        )
        setMeasuredDimension(measuredWidth, concreteHeight)
        val adjustMeasuredWidth = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val adjustMeasuredHeight = MeasureSpec.makeMeasureSpec(concreteHeight, MeasureSpec.EXACTLY)
        // The overlay is measured to exactly the root's final size, matching the full-size bounds
        // it gets in onLayout.
        heightAdjustView.measure(adjustMeasuredWidth, adjustMeasuredHeight)
    }

    private fun isFloatingKeyboard(): Boolean {
        return lastRenderState?.keyboardState?.presentationMode == KeyboardPresentationMode.FLOATING
    }

    /**
     * The stored measure spec is normally present; the fallback builds one from the inflated
     * content's measured height, without an available-height limit.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val spec =
            lastMeasureSpec ?: XmlKeyboardRootMeasureSpec.from(
                contentHeightPx = inflatedRoot.measuredHeight,
                keyboardHeightLevel = keyboardHeightLevel,
                density = resources.displayMetrics.density,
                navigationBarBottomInsetPx = if (isFloatingKeyboard()) {
                    0
                } else {
                    XmlNavigationBarInsetSpec.normalize(
                        rawInsetPx = rawNavigationBarBottomInsetPx,
                        density = resources.displayMetrics.density,
                        availableHeightPx = bottom - top,
                    )
                },
                isFloating = isFloatingKeyboard(),
            )
        inflatedRoot.layout(0, spec.contentTopPx, width, spec.contentBottomPx)
        // The pivot sits at the bottom edge, so scaling keeps the bottom fixed: with a height of
        // 600 and scaleY 0.9, the drawn top moves down by 60 px.
        inflatedRoot.pivotY = inflatedRoot.measuredHeight.toFloat()
        inflatedRoot.scaleY = spec.scaleY
        heightAdjustView.layout(0, 0, width, bottom - top)
    }

    private fun applyViewportSpecToAdaptivePanels(
        widthPx: Int,
        viewportLayoutSpec: XmlImeViewportLayoutSpec,
    ) {
        toolbarView.updateSizeProfile(viewportLayoutSpec.sizeProfile)
        candidateBarView.updateSizeProfile(viewportLayoutSpec.sizeProfile)
        translationBarView.updateSizeProfile(viewportLayoutSpec.sizeProfile)
        rowsView.updateSizeProfile(viewportLayoutSpec.sizeProfile)
        panelHostView.updateViewport(viewportLayoutSpec, widthPx)
        recordingOverlayView.updateViewport(viewportLayoutSpec)
    }

    /**
     * The container height depends on which panel is shown and on the viewport; layoutParams are
     * reassigned only when the height differs, to avoid redundant layout requests.
     */
    private fun applyRowsContainerHeight(
        viewportLayoutSpec: XmlImeViewportLayoutSpec,
        density: Float,
    ) {
        val targetHeightPx = XmlRowsContainerHeightSpec.heightPxFor(
            content = currentPanelContent,
            viewport = viewportLayoutSpec,
            density = density,
        )
        val params = rowsContainer.layoutParams ?: LayoutParams(LayoutParams.MATCH_PARENT, targetHeightPx)
        if (params.height != targetHeightPx) {
            params.height = targetHeightPx
            rowsContainer.layoutParams = params
        }
    }

    private fun renderRows(state: ImeKeyboardRenderState, palette: XmlKeyboardPalette) {
        // Alpha hides the rows during the recording popup but keeps their space, so the height
        // does not jump.
        rowsContainer.alpha = if (state.showRecordingPopup) 0f else 1f
        rowsContainer.setBackgroundColor(palette.keyboardBackground)
        // The app-language flag affects both the signature and the row resolution, so a language
        // switch rebuilds the rows.
        val uyghurLanguage =
            LanguageManager.getInstance(context).isUyghur
        val renderSignature = XmlRowsRenderSignature.from(
            state = state.keyboardState,
            showRecordingPopup = state.showRecordingPopup,
            isUyghurAppLanguage = uyghurLanguage,
        )
        // The policy decides the content that is actually shown, and it is stored for the next
        // measure pass to size the container.
        val nextPanelContent = XmlPanelHostRenderPolicy.renderedContent(renderSignature.panelContent)
        currentPanelContent = nextPanelContent
        rowsContainer.visibility = View.VISIBLE
        // For any panel other than keys, the rows are hidden and the panel host draws the content;
        // the signature is still stored so the next keys render compares against this panel state.
        if (nextPanelContent != XmlPanelContent.KEYS) {
            rowsView.visibility = View.GONE
            panelHostView.render(nextPanelContent, state, palette)
            lastRowsSignature = renderSignature
            return
        }
        // The panel host receives KEYS on every keys render, even when the row rebuild below is
        // skipped.
        panelHostView.render(XmlPanelContent.KEYS, state, palette)
        rowsView.visibility = View.VISIBLE
        // An equal signature means the rows already on screen are current, so resolving them again
        // is skipped.
        if (renderSignature == lastRowsSignature) {
            return
        }
        lastRowsSignature = renderSignature
        val rows = XmlKeyboardLayoutResolver.resolveRows(
            state = state.keyboardState,
            isUyghurAppLanguage = uyghurLanguage,
            context = context,
        )
        rowsView.render(rows, palette, state.keyboardState)
    }

    private fun notifyCompositionDisplayChanged(state: ImeKeyboardRenderState) {
        val displaySpec = XmlCompositionDisplayUpdateSpec.from(state)
        // Listeners are notified only when the spec reports a change against the previous one,
        // which is null on the first call.
        if (!displaySpec.shouldNotify(lastCompositionDisplayUpdateSpec)) {
            return
        }
        lastCompositionDisplayUpdateSpec = displaySpec
        callbacks.onCompositionDisplayUpdate(
            displaySpec.displayText,
            displaySpec.rawInput,
            displaySpec.isComposing,
        )
    }

    /**
     * The direction comes from the app-language flag and is set on each container and helper view
     * one by one.
     */
    private fun applyKeyboardChromeLayoutDirection() {
        val layoutDirection =
            XmlKeyboardLayoutResolver.resolveKeyboardChromeLayoutDirection(
                LanguageManager.getInstance(context).isUyghur,
            )
        this.layoutDirection = layoutDirection
        inflatedRoot.layoutDirection = layoutDirection
        toolbarRoot.layoutDirection = layoutDirection
        translationBarRoot.layoutDirection = layoutDirection
        rowsContainer.layoutDirection = layoutDirection
        rowsView.layoutDirection = layoutDirection
        panelHostView.layoutDirection = layoutDirection
        recordingOverlayRoot.layoutDirection = layoutDirection
        heightAdjustView.layoutDirection = layoutDirection
    }

    /**
     * The raw inset is normalized against density and available height; when normalization changes
     * the value, the raw and normalized pair is kept in lastLoggedInsetAdjustment.
     */
    private fun resolveNavigationBarBottomInsetPx(
        availableHeightPx: Int,
        density: Float,
    ): Int {
        val normalizedInsetPx = XmlNavigationBarInsetSpec.normalize(
            rawInsetPx = rawNavigationBarBottomInsetPx,
            density = density,
            availableHeightPx = availableHeightPx,
        )
        if (normalizedInsetPx == rawNavigationBarBottomInsetPx) {
            lastLoggedInsetAdjustment = null
            return normalizedInsetPx
        }

        lastLoggedInsetAdjustment = rawNavigationBarBottomInsetPx to normalizedInsetPx
        return normalizedInsetPx
    }

    private companion object {
        const val TAG = "XmlKeyboardRootView"
    }
}
