/*
 * Draws one keyboard key as a shadow layer under a raised surface, and turns touches on it into
 * keyboard callbacks. A host calls bind with a render spec, palette, popup window and size
 * profile. Bind rebuilds the key's child views only when a signature of everything they show has
 * changed, but it always refreshes the pressed-state backgrounds. Touch events record positions,
 * switch the pressed look, and post delayed runnables on the main thread for backspace repeat,
 * character long press and space long press. Every exit path (release, cancel, resetting bind,
 * detach, dispose) goes through cancelPendingWork, which removes those runnables, clears the
 * gesture flags and dismisses the popup.
 */
package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.talvirix.keyboard.R
import com.talvirix.keyboard.ime.model.Key
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.xml.model.XmlImeSizeProfile
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyAction
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyInteractionPolicy
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyKind
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyTextLayoutSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette
import kotlin.math.abs

/**
 * Holds at most one bound spec at a time. While spec is null, before bind or after dispose,
 * touches are refused and the key draws no shadow or surface background.
 */
class XmlKeyView(
    context: Context,
    private val callbacks: ImeKeyboardCallbacks,
) : FrameLayout(context) {
    /**
     * Main-looper handler that runs every delayed gesture runnable, so they run on the UI thread
     * along with the touch events that post and remove them.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Added before surfaceView so the surface draws on top; pressing changes both translations so
     * the surface appears to sink onto this shadow.
     */
    private val shadowView = View(context)
    private val surfaceView = FrameLayout(context)
    /**
     * Typefaces by font resource id. A null result is stored too, so a font that fails to load is
     * requested only once.
     */
    private val typefaceCache = mutableMapOf<Int, Typeface?>()
    /**
     * Shadow and surface drawables are cached separately, each keyed by color and whole-pixel
     * radius, so repeated press toggles reuse the same drawable objects instead of allocating new
     * ones.
     */
    private val shadowBackgroundCache = mutableMapOf<RoundedBackgroundKey, GradientDrawable>()
    private val surfaceBackgroundCache = mutableMapOf<RoundedBackgroundKey, GradientDrawable>()

    private var spec: XmlKeyRenderSpec? = null
    private var palette: XmlKeyboardPalette? = null
    private var popupWindow: XmlKeyPopupWindow? = null
    /**
     * Signature of the last rendered content; bind compares against it to skip rebuilding child
     * views when nothing shown has changed.
     */
    private var lastRenderSignature: RenderSignature? = null
    private var isShiftActive = false
    private var suppressCharacterPopup = false
    private var sizeProfile = XmlImeSizeProfile.Default
    /**
     * Position where the gesture started; the space key measures its horizontal swipe and its
     * vertical swipe-up distance from here.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Latest touch position, updated on every move and on release.
     */
    private var lastX = 0f
    private var lastY = 0f
    /**
     * True from a down event until the next reset. The runnables and handleUp check it, so work
     * queued for a gesture that was already cancelled does nothing.
     */
    private var isKeyPressed = false
    /**
     * Set by a long-press runnable once it fires. On release it makes a character key commit its
     * long-press output, and a space key report a release instead of a tap or swipe.
     */
    private var longPressTriggered = false
    /**
     * Whether the space drag is currently past the swipe-up threshold; the host is told only when
     * this flips.
     */
    private var spaceSwipeUp = false
    /**
     * Set on backspace down, where the press has already been sent, so that a later release does
     * not send a tap.
     */
    private var ignoreTap = false
    /**
     * Time of the backspace down, from which the repeat runnable measures elapsed time to pick its
     * next delay.
     */
    private var repeatStartMs = 0L

    /**
     * Repeats backspace while held: each run sends one press and reposts itself with a delay that
     * shrinks as the hold lengthens. It rechecks isKeyPressed and the current action on every run,
     * so it stops on its own once the key is released or rebound to another action.
     */
    private val repeatRunnable = object : Runnable {
        override fun run() {
            val currentSpec = spec ?: return
            if (isKeyPressed && currentSpec.action == XmlKeyAction.BACKSPACE) {
                callbacks.onKeyPress(currentSpec.sourceKey)
                // Example: 1000 ms after the down, backspaceRepeatDelayMs gives 40 ms until the
                // next press; past 2500 ms, presses come every 15 ms.
                val elapsed = System.currentTimeMillis() - repeatStartMs
                handler.postDelayed(this, backspaceRepeatDelayMs(elapsed))
            }
        }
    }

    /**
     * Fires after the system long-press timeout on a character key that has long-press output, and
     * swaps the popup to show that output.
     */
    private val characterLongPressRunnable = Runnable {
        val currentSpec = spec ?: return@Runnable
        val longPressOutput = currentSpec.longPressOutput ?: return@Runnable
        if (isKeyPressed && currentSpec.kind == XmlKeyKind.CHARACTER) {
            // The flag is set before the popup and palette checks, so release still commits the
            // long-press output even when no popup can be shown.
            longPressTriggered = true
            val popup = popupWindow ?: return@Runnable
            val resolvedPalette = palette ?: return@Runnable
            popup.show(
                this,
                longPressOutput,
                resolvedPalette,
                currentSpec.fontResId,
            )
        }
    }

    /**
     * Fires after the system long-press timeout on the space key and hands control to the host
     * through onSpaceLongPress. The flag it sets makes moves track swipe-up and makes release
     * report onSpaceReleased.
     */
    private val spaceLongPressRunnable = Runnable {
        val currentSpec = spec ?: return@Runnable
        if (isKeyPressed && currentSpec.action == XmlKeyAction.SPACE) {
            longPressTriggered = true
            callbacks.onSpaceLongPress()
        }
    }

    init {
        // Children are not clipped, so the shadow, translated down by the shadow offset, can draw
        // below this view's own bounds.
        clipChildren = false
        clipToPadding = false
        isClickable = true
        isFocusable = true

        addView(
            shadowView,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                gravity = Gravity.CENTER
            },
        )
        addView(
            surfaceView,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                gravity = Gravity.CENTER
            },
        )
    }

    /**
     * Applies a new spec and display state. If XmlKeyInteractionPolicy.shouldCancelOnBind returns
     * true, pending work is cancelled before the fields are replaced, so the cancellation still
     * sees the old spec, for example to report a space release. Content is rebuilt only when the
     * render signature differs, while backgrounds are always refreshed.
     */
    fun bind(
        spec: XmlKeyRenderSpec,
        palette: XmlKeyboardPalette,
        popupWindow: XmlKeyPopupWindow,
        isShiftActive: Boolean,
        suppressCharacterPopup: Boolean,
        sizeProfile: XmlImeSizeProfile = XmlImeSizeProfile.Default,
    ) {
        val shouldReset = XmlKeyInteractionPolicy.shouldCancelOnBind(
            this.spec,
            spec,
            isKeyPressed,
        )
        if (shouldReset) {
            cancelPendingWork(hidePopup = true, notifySpaceRelease = true)
        }

        this.spec = spec
        this.palette = palette
        this.popupWindow = popupWindow
        this.sizeProfile = sizeProfile
        this.isShiftActive = isShiftActive
        this.suppressCharacterPopup = suppressCharacterPopup

        // EMPTY keys are INVISIBLE rather than GONE, so they still keep their slot in the row but
        // draw nothing, and being disabled they refuse touches.
        visibility = if (spec.kind == XmlKeyKind.EMPTY) INVISIBLE else VISIBLE
        isEnabled = spec.kind != XmlKeyKind.EMPTY
        // Accessibility text falls back from label to output to the action's enum name, so every
        // key has some description.
        contentDescription = spec.label ?: spec.output ?: spec.action.name

        // Background colors are left out of the signature because updatePressedState below
        // rebuilds the backgrounds on every bind anyway.
        val signature = RenderSignature.from(spec, palette, isShiftActive, sizeProfile)
        if (signature != lastRenderSignature) {
            renderContent(spec, palette)
            lastRenderSignature = signature
        }
        // After a reset the key is shown unpressed; otherwise a key still under the finger keeps
        // its pressed look across the rebind.
        val nextPressedState = !shouldReset && isKeyPressed
        updatePressedState(nextPressedState)
    }

    /**
     * Returns at once for an equal profile. For a changed one it re-renders immediately even if
     * the spec is unchanged; before the first bind it only stores the profile.
     */
    fun updateSizeProfile(profile: XmlImeSizeProfile) {
        if (profile == sizeProfile) return
        sizeProfile = profile
        val currentSpec = spec ?: return
        val currentPalette = palette ?: return
        renderContent(currentSpec, currentPalette)
        // The stored signature is refreshed so that the next bind with the same spec and palette
        // does not render again.
        lastRenderSignature = RenderSignature.from(currentSpec, currentPalette, isShiftActive, profile)
        updatePressedState(isKeyPressed)
    }

    /**
     * Cancels any gesture and drops all bound state and child views. Afterwards touches return
     * false until bind is called again.
     */
    fun dispose() {
        cancelPendingWork(hidePopup = true, notifySpaceRelease = true)
        popupWindow = null
        spec = null
        palette = null
        lastRenderSignature = null
        surfaceView.removeAllViews()
    }

    /**
     * Claims every event stream for a bound, enabled, non-EMPTY key and routes it: down starts the
     * gesture, move tracks space swipe-up, up commits, and cancel discards.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val currentSpec = spec ?: return false
        if (currentSpec.kind == XmlKeyKind.EMPTY || !isEnabled) return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops the parent from intercepting later moves, so a horizontal space swipe is
                // not taken over by a scrolling container.
                parent?.requestDisallowInterceptTouchEvent(true)
                downX = event.x
                downY = event.y
                lastX = event.x
                lastY = event.y
                ignoreTap = false
                // Flags left from an earlier gesture are cleared before the pressed look and the
                // runnables are set up for the new press.
                longPressTriggered = false
                spaceSwipeUp = false
                updatePressedState(true)
                handleDown(currentSpec)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                lastX = event.x
                lastY = event.y
                if (currentSpec.action == XmlKeyAction.SPACE && longPressTriggered) {
                    // Example: at density 3 the threshold is 150 px. A down at y 300 that moves to
                    // y 140 gives 160, which counts as up; moving back to y 200 gives 100 and
                    // turns it off again. Only the flips are reported.
                    val threshold = dpToPx(context, SpaceSwipeUpThresholdDp)
                    val isUp = (downY - lastY) > threshold
                    if (isUp != spaceSwipeUp) {
                        spaceSwipeUp = isUp
                        callbacks.onSpaceSwipeUpState(isUp)
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                lastX = event.x
                lastY = event.y
                handleUp(currentSpec)
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancel commits nothing, but a space long press in progress is still closed by
                // onSpaceReleased(true) inside cancelPendingWork.
                cancelPendingWork(hidePopup = true, notifySpaceRelease = true)
                return true
            }
        }
        return true
    }

    /**
     * Pending runnables and the popup are cleared when the view leaves the window, so nothing
     * fires against a detached view.
     */
    override fun onDetachedFromWindow() {
        cancelPendingWork(hidePopup = true, notifySpaceRelease = true)
        super.onDetachedFromWindow()
    }

    /**
     * Starts the action-specific part of a press. Backspace sends one press at once and schedules
     * the repeat after 400 ms. Space schedules its long press. A character key shows the popup
     * preview and, if it has long-press output, schedules the long-press runnable. Other keys do
     * nothing until release.
     */
    private fun handleDown(currentSpec: XmlKeyRenderSpec) {
        when (currentSpec.action) {
            XmlKeyAction.BACKSPACE -> {
                callbacks.onKeyPress(currentSpec.sourceKey)
                repeatStartMs = System.currentTimeMillis()
                handler.postDelayed(repeatRunnable, BackspaceLongPressTimeoutMs)
                ignoreTap = true
            }
            XmlKeyAction.SPACE -> {
                handler.postDelayed(
                    spaceLongPressRunnable,
                    ViewConfiguration.getLongPressTimeout().toLong(),
                )
            }
            else -> {
                // With the popup suppressed, no preview is shown and no long-press timer is posted
                // either, so such a key commits only its normal output.
                if (currentSpec.kind == XmlKeyKind.CHARACTER && !suppressCharacterPopup) {
                    popupWindow?.show(
                        this,
                        displayText(currentSpec),
                        palette ?: return,
                        currentSpec.fontResId,
                    )
                    if (currentSpec.longPressOutput != null) {
                        handler.postDelayed(
                            characterLongPressRunnable,
                            ViewConfiguration.getLongPressTimeout().toLong(),
                        )
                    }
                }
            }
        }
    }

    /**
     * Commits the gesture on release. The flags are copied first because cancelPendingWork clears
     * them. It is called with notifySpaceRelease false because this method reports the space
     * release itself with the real swipe-up state, which would otherwise be reported twice.
     */
    private fun handleUp(currentSpec: XmlKeyRenderSpec) {
        val wasPressed = isKeyPressed
        val wasLongPress = longPressTriggered
        val wasSwipeUp = spaceSwipeUp

        cancelPendingWork(hidePopup = true, notifySpaceRelease = false)
        // A gesture that was already cancelled, for example by a resetting bind, commits nothing.
        if (!wasPressed) return

        when (currentSpec.action) {
            // Backspace already acted on down and through its repeats.
            XmlKeyAction.BACKSPACE -> Unit
            XmlKeyAction.SPACE -> {
                if (wasLongPress) {
                    callbacks.onSpaceReleased(wasSwipeUp)
                } else {
                    // Example: at density 2 the swipe threshold is 120 px, so a release 130 px
                    // left or right of the down point calls onSpaceSwipe instead of typing a
                    // space.
                    val deltaX = abs(lastX - downX)
                    val swipeThreshold = dpToPx(context, SpaceSwipeThresholdDp)
                    if (deltaX > swipeThreshold) {
                        callbacks.onSpaceSwipe()
                    } else {
                        callbacks.onKeyPress(currentSpec.sourceKey)
                    }
                }
            }
            else -> {
                if (
                    wasLongPress &&
                    currentSpec.kind == XmlKeyKind.CHARACTER &&
                    currentSpec.longPressOutput != null
                ) {
                    // Commits the long-press output as a character key, passing that output as
                    // both arguments.
                    callbacks.onKeyPress(Key.Character(currentSpec.longPressOutput, currentSpec.longPressOutput))
                } else if (!ignoreTap) {
                    callbacks.onKeyPress(currentSpec.sourceKey)
                }
            }
        }
    }

    /**
     * Single reset path for a gesture. Whether to report a space release is decided first, from
     * the flags before they are cleared. Then the runnables are removed, an active swipe-up is
     * turned off, the release is reported if needed, the flags are cleared and the key is drawn
     * unpressed.
     */
    private fun cancelPendingWork(hidePopup: Boolean, notifySpaceRelease: Boolean) {
        val currentSpec = spec
        val releaseSpace = notifySpaceRelease &&
            isKeyPressed &&
            longPressTriggered &&
            currentSpec?.action == XmlKeyAction.SPACE
        handler.removeCallbacks(repeatRunnable)
        handler.removeCallbacks(characterLongPressRunnable)
        handler.removeCallbacks(spaceLongPressRunnable)
        // The host is told swipe-up is off before any release is reported, so its swipe-up state
        // never outlives the gesture.
        if (spaceSwipeUp) {
            callbacks.onSpaceSwipeUpState(false)
        }
        if (releaseSpace) {
            callbacks.onSpaceReleased(true)
        }
        isKeyPressed = false
        longPressTriggered = false
        spaceSwipeUp = false
        ignoreTap = false
        updatePressedState(false)
        if (hidePopup) {
            popupWindow?.dismiss()
        }
    }

    /**
     * Replaces the surface's children with content chosen by kind first, then by action, then by
     * icon. Because the checks run in order, a SPACE action always gets the space layout even if
     * it has an icon, and any other key with an icon gets the icon rather than text.
     */
    private fun renderContent(currentSpec: XmlKeyRenderSpec, palette: XmlKeyboardPalette) {
        surfaceView.removeAllViews()
        when {
            currentSpec.kind == XmlKeyKind.EMPTY -> Unit
            currentSpec.kind == XmlKeyKind.CHARACTER -> renderCharacter(currentSpec, palette)
            currentSpec.kind == XmlKeyKind.SYMBOL_TAB -> renderSymbolTab(currentSpec, palette)
            currentSpec.action == XmlKeyAction.SPACE -> renderSpaceKey(palette)
            currentSpec.iconResId != null -> renderIcon(currentSpec, palette)
            else -> renderActionText(currentSpec, palette)
        }
    }

    /**
     * Lays out a character key: the main text centered, an optional small hint in the top-start
     * corner, and an icon-over-text stack for keys whose icon is id_card.
     */
    private fun renderCharacter(currentSpec: XmlKeyRenderSpec, palette: XmlKeyboardPalette) {
        val text = displayText(currentSpec)
        // Under shift with a shiftLabel, the main text becomes that shift label, so the hint shows
        // the plain label instead. For example, label 1 with shift label ! shows ! large and 1 as
        // the hint.
        val hint = if (isShiftActive && currentSpec.shiftLabel != null) {
            currentSpec.label
        } else {
            currentSpec.longPressHint
        }
        // Keys with no font resource, or whose font failed to load, use the default typeface.
        val typeface = currentSpec.fontResId?.let(::getCachedTypeface) ?: Typeface.DEFAULT
        val textLayout = XmlKeyTextLayoutSpec.forCharacter(currentSpec.fontResId)

        if (hint != null) {
            surfaceView.addView(
                TextView(context).apply {
                    this.text = hint
                    setTextColor(palette.keyHintColor)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeProfile.keyHintTextSizeSp)
                    includeFontPadding = textLayout.longPressHintIncludeFontPadding
                    this.typeface = typeface
                    maxLines = 1
                },
                FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                ).apply {
                    gravity = Gravity.TOP or Gravity.START
                    leftMargin = dpToPx(context, 4f)
                    topMargin = dpToPx(context, 0f)
                },
            )
        }

        if (currentSpec.iconResId == R.drawable.id_card) {
            // Специальная разметка для клавиши с иконкой и маленьким текстом
            val container = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
            }
            
            container.addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.id_card)
                    adjustViewBounds = true
                },
                LinearLayout.LayoutParams(
                    dpToPx(context, 14f),
                    dpToPx(context, 14f),
                )
            )
            
            container.addView(
                TextView(context).apply {
                    this.text = text
                    setTextColor(palette.keyTextColor)
                    // Text here is 2 sp below the profile's key text size and sits under a 14 dp
                    // icon.
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeProfile.keyTextSizeSp - 2f)
                    includeFontPadding = false
                    this.typeface = typeface
                    gravity = Gravity.CENTER
                },
                LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                )
            )
            
            surfaceView.addView(
                container,
                FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                ).apply {
                    gravity = Gravity.CENTER
                },
            )
            return
        }

        surfaceView.addView(
            TextView(context).apply {
                this.text = text
                setTextColor(palette.keyTextColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeProfile.keyTextSizeSp)
                includeFontPadding = textLayout.includeFontPadding
                this.typeface = typeface
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // The main glyph is shifted 3 dp below center.
                translationY = dpToPx(context, 3f).toFloat()
            },
            FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.CENTER
            },
        )
    }

    /**
     * Builds the space bar from fixed icons, not from spec text: a left arrow, a centered mic and
     * a right arrow, with two equal weighted spacers pushing the arrows toward the padded edges.
     * Example: keyIconSizeDp 24 gives 20 dp arrows and a 24 dp mic.
     */
    private fun renderSpaceKey(palette: XmlKeyboardPalette) {
        surfaceView.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(
                    dpToPx(context, 12f),
                    0,
                    dpToPx(context, 12f),
                    0,
                )
                addView(
                    createTintedIcon(R.drawable.ime_ic_keyboard_arrow_left, palette.spaceKeyIconColor),
                    iconParams(sizeProfile.keyIconSizeDp - 4f),
                )
                addView(
                    View(context),
                    LinearLayout.LayoutParams(0, 1, 1f),
                )
                addView(
                    createTintedIcon(R.drawable.ime_ic_mic, palette.spaceKeyIconColor),
                    iconParams(sizeProfile.keyIconSizeDp),
                )
                addView(
                    View(context),
                    LinearLayout.LayoutParams(0, 1, 1f),
                )
                addView(
                    createTintedIcon(R.drawable.ime_ic_keyboard_arrow_right, palette.spaceKeyIconColor),
                    iconParams(sizeProfile.keyIconSizeDp - 4f),
                )
            },
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ).apply {
                gravity = Gravity.CENTER
            },
        )
    }

    /**
     * The icon is tinted with the accent color when the spec is selected, and with the action icon
     * color otherwise.
     */
    private fun renderIcon(currentSpec: XmlKeyRenderSpec, palette: XmlKeyboardPalette) {
        val iconResId = currentSpec.iconResId ?: return
        val iconColor = when {
            currentSpec.isSelected -> palette.accentColor
            else -> palette.actionKeyIconColor
        }
        surfaceView.addView(
            createTintedIcon(iconResId, iconColor),
            FrameLayout.LayoutParams(
                dpToPx(context, sizeProfile.keyIconSizeDp),
                dpToPx(context, sizeProfile.keyIconSizeDp),
            ).apply {
                gravity = Gravity.CENTER
            },
        )
    }

    /**
     * Shows a bold label, or a built-in glyph for label-less actions, sized per action by
     * actionTextSizeSp.
     */
    private fun renderActionText(currentSpec: XmlKeyRenderSpec, palette: XmlKeyboardPalette) {
        surfaceView.addView(
            TextView(context).apply {
                text = actionText(currentSpec)
                setTextColor(
                    when (currentSpec.action) {
                        XmlKeyAction.SPACE,
                        XmlKeyAction.SIMPLE_SPACE -> palette.spaceKeyIconColor
                        else -> palette.actionKeyTextColor
                    },
                )
                setTextSize(TypedValue.COMPLEX_UNIT_SP, actionTextSizeSp(currentSpec, sizeProfile))
                includeFontPadding = false
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            },
            FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.CENTER
            },
        )
    }

    /**
     * Symbol tab: a label colored by selection, plus a 24 by 2 dp underline in the selected color
     * that appears only when selected. Its surface is transparent and has no shadow.
     */
    private fun renderSymbolTab(currentSpec: XmlKeyRenderSpec, palette: XmlKeyboardPalette) {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(
                TextView(context).apply {
                    text = currentSpec.label.orEmpty()
                    setTextColor(
                        if (currentSpec.isSelected) {
                            palette.symbolTabSelectedColor
                        } else {
                            palette.symbolTabUnselectedColor
                        },
                    )
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        symbolTabTextSizeSp(sizeProfile),
                    )
                    includeFontPadding = false
                    typeface = currentSpec.fontResId?.let(::getCachedTypeface) ?: Typeface.DEFAULT
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
                LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                ).apply {
                    bottomMargin = dpToPx(context, 4f)
                },
            )
            if (currentSpec.isSelected) {
                addView(
                    View(context).apply {
                        background = surfaceRoundedDrawable(
                            color = palette.symbolTabSelectedColor,
                            cornerRadiusPx = dpToPx(context, 1f).toFloat(),
                        )
                    },
                    LinearLayout.LayoutParams(
                        dpToPx(context, 24f),
                        dpToPx(context, 2f),
                    ),
                )
            }
        }
        surfaceView.addView(
            content,
            FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.CENTER
            },
        )
    }

    /**
     * Single place that draws the press state: it stores the flag, mirrors it into View.isPressed,
     * and rebuilds both backgrounds. Unbound or EMPTY keys get no shadow and no surface
     * background.
     */
    private fun updatePressedState(pressed: Boolean) {
        val currentSpec = spec
        val currentPalette = palette
        isKeyPressed = pressed
        isPressed = pressed
        if (currentSpec == null || currentPalette == null || currentSpec.kind == XmlKeyKind.EMPTY) {
            shadowView.visibility = GONE
            surfaceView.background = null
            return
        }

        val cornerRadiusPx = dpToPx(context, sizeProfile.cornerRadiusDp).toFloat()

        shadowView.visibility = if (currentSpec.kind == XmlKeyKind.SYMBOL_TAB) {
            GONE
        } else {
            VISIBLE
        }
        // Example: with a 2 dp shadow offset, an unpressed key shows the shadow 2 dp below a
        // surface at 0. When pressed, both move to 1 dp, so the surface sinks halfway toward its
        // shadow.
        shadowView.translationY = dpToPx(context, if (pressed) {
            sizeProfile.keyShadowOffsetDp / 2f
        } else {
            sizeProfile.keyShadowOffsetDp
        }).toFloat()
        shadowView.background = shadowRoundedDrawable(
            color = currentPalette.keyShadowColor,
            cornerRadiusPx = cornerRadiusPx,
        )

        // Symbol tabs never move, because they have no shadow to sink onto.
        surfaceView.translationY = if (currentSpec.kind == XmlKeyKind.SYMBOL_TAB) {
            0f
        } else {
            dpToPx(context, if (pressed) sizeProfile.keyShadowOffsetDp / 2f else 0f).toFloat()
        }
        surfaceView.background = surfaceRoundedDrawable(
            color = backgroundColor(currentSpec, currentPalette, pressed),
            cornerRadiusPx = cornerRadiusPx,
        )
    }

    /**
     * Picks the surface color, and the first matching branch wins. Symbol tabs are always
     * transparent. Both space actions use the space colors. The switch-to-letters key labelled ←
     * uses the accent color, at 80% alpha when pressed. Action keys use their own pair, and every
     * other key uses the normal key colors.
     */
    private fun backgroundColor(
        currentSpec: XmlKeyRenderSpec,
        currentPalette: XmlKeyboardPalette,
        pressed: Boolean,
    ): Int {
        if (currentSpec.kind == XmlKeyKind.SYMBOL_TAB) return Color.TRANSPARENT
        return when {
            currentSpec.action == XmlKeyAction.SPACE ||
                currentSpec.action == XmlKeyAction.SIMPLE_SPACE -> when {
                pressed -> currentPalette.spaceKeyBackgroundPressed
                else -> currentPalette.spaceKeyBackground
            }
            currentSpec.action == XmlKeyAction.SWITCH_TO_LETTERS && currentSpec.label == "←" -> when {
                pressed -> withAlpha(currentPalette.accentColor, 0.8f)
                else -> currentPalette.accentColor
            }
            currentSpec.kind == XmlKeyKind.ACTION || currentSpec.kind == XmlKeyKind.SYMBOL_TAB -> when {
                pressed -> currentPalette.actionKeyBackgroundPressed
                else -> currentPalette.actionKeyBackground
            }
            else -> when {
                pressed -> currentPalette.keyBackgroundPressed
                else -> currentPalette.keyBackground
            }
        }
    }

    /**
     * Example: with shift on and no shift label, label "q" gives "Q"; with no label, output "q"
     * gives "Q"; with neither, the result is an empty string.
     */
    private fun displayText(currentSpec: XmlKeyRenderSpec): String = when {
        isShiftActive -> currentSpec.shiftLabel
            ?: currentSpec.label?.uppercase()
            ?: currentSpec.output.orEmpty().uppercase()
        else -> currentSpec.label ?: currentSpec.output.orEmpty()
    }

    /**
     * A non-null label always wins. Label-less actions map to fixed glyphs or short words, and
     * unmapped actions show nothing.
     */
    private fun actionText(currentSpec: XmlKeyRenderSpec): String = when (val label = currentSpec.label) {
        null -> when (currentSpec.action) {
            XmlKeyAction.SPACE -> "‹  mic  ›"
            XmlKeyAction.SIMPLE_SPACE -> "␣"
            XmlKeyAction.ENTER, XmlKeyAction.DYNAMIC_ENTER -> "↵"
            XmlKeyAction.SWITCH_LANGUAGE,
            XmlKeyAction.SWITCH_LANGUAGE_NUMERIC -> "Lang"
            XmlKeyAction.HIDE_KEYBOARD -> "⌄"
            XmlKeyAction.LEFT_ARROW -> "‹"
            XmlKeyAction.RIGHT_ARROW -> "›"
            XmlKeyAction.CAPS_LOCK -> "Caps"
            else -> ""
        }
        else -> label
    }

    // Size adjustments are keyed by the action's declaration position.
    private fun actionTextSizeSp(
        currentSpec: XmlKeyRenderSpec,
        profile: XmlImeSizeProfile,
    ): Float = when (currentSpec.action.ordinal) {
        // Example: with an action size of 16 sp, ordinal 3 gets 15 sp, ordinals 2 and 15 get 22
        // sp, ordinals 10 to 12 get 20 sp, and all others stay at 16 sp.
        3 -> profile.actionTextSizeSp - 1f
        2, 15 -> profile.actionTextSizeSp + 6f
        10, 11, 12 -> profile.actionTextSizeSp + 4f
        else -> profile.actionTextSizeSp
    }

    /**
     * Two sp below the action size but never under 12 sp: 16 becomes 14, and 13 becomes 12.
     */
    private fun symbolTabTextSizeSp(profile: XmlImeSizeProfile): Float =
        (profile.actionTextSizeSp - 2f).coerceAtLeast(12f)

    /**
     * The tint is applied through imageTintList, so one drawable resource can be shown in any
     * palette color; CENTER_INSIDE only scales the image down, never up.
     */
    private fun createTintedIcon(iconResId: Int, tintColor: Int): ImageView = ImageView(context).apply {
        setImageResource(iconResId)
        imageTintList = ColorStateList.valueOf(tintColor)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    private fun iconParams(sizeDp: Float): LinearLayout.LayoutParams {
        val pixelSize = dpToPx(context, sizeDp)
        return LinearLayout.LayoutParams(pixelSize, pixelSize)
    }

    private fun getCachedTypeface(fontResId: Int): Typeface? {
        // The check uses containsKey rather than a null get, so that a stored null counts as a
        // hit.
        if (!typefaceCache.containsKey(fontResId)) {
            typefaceCache[fontResId] = ResourcesCompat.getFont(context, fontResId)
        }
        return typefaceCache[fontResId]
    }

    private fun shadowRoundedDrawable(color: Int, cornerRadiusPx: Float): GradientDrawable =
        roundedDrawable(shadowBackgroundCache, color, cornerRadiusPx)

    private fun surfaceRoundedDrawable(color: Int, cornerRadiusPx: Float): GradientDrawable =
        roundedDrawable(surfaceBackgroundCache, color, cornerRadiusPx)

    /**
     * Returns a cached rounded rectangle for the given color and radius. The key uses the radius
     * truncated to whole pixels, so radii of 10.2 and 10.8 px share one drawable and keep
     * whichever exact radius was created first.
     */
    private fun roundedDrawable(
        cache: MutableMap<RoundedBackgroundKey, GradientDrawable>,
        color: Int,
        cornerRadiusPx: Float,
    ): GradientDrawable {
        val key = RoundedBackgroundKey(
            color = color,
            cornerRadiusPx = cornerRadiusPx.toInt(),
        )
        return cache.getOrPut(key) {
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(color)
                cornerRadius = cornerRadiusPx
            }
        }
    }

    /**
     * Replaces the alpha byte and keeps the RGB bits, with alpha clamped to 0..1 first. Example:
     * 0.8 becomes 204 (0xCC), so 0xFF2196F3 becomes 0xCC2196F3.
     */
    private fun withAlpha(color: Int, alpha: Float): Int {
        val normalizedAlpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        return (normalizedAlpha shl 24) or (color and 0x00FFFFFF)
    }

    /**
     * Truncates rather than rounds: 3 dp at density 2.625 is 7.875 px and becomes 7, and any value
     * under one pixel becomes 0.
     */
    private fun dpToPx(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density).toInt()

    /**
     * Shortens the repeat delay as the hold goes on: 70 ms up to 800 ms elapsed, then 40, then 25,
     * and 15 ms after 2500 ms. The boundaries are exclusive, so exactly 800 ms still gives 70 ms.
     */
    private fun backspaceRepeatDelayMs(elapsed: Long): Long = when {
        elapsed > 2500 -> 15L
        elapsed > 1500 -> 25L
        elapsed > 800 -> 40L
        else -> 70L
    }

    /**
     * Covers every spec, palette and size value that renderContent reads, so equal signatures mean
     * the child views would be rebuilt the same way. Background colors and press state are left
     * out because updatePressedState redraws them separately.
     */
    private data class RenderSignature(
        val kind: XmlKeyKind,
        val action: XmlKeyAction,
        val label: String?,
        val output: String?,
        val shiftLabel: String?,
        val longPressHint: String?,
        val longPressOutput: String?,
        val iconResId: Int?,
        val fontResId: Int?,
        val isSelected: Boolean,
        val isShiftActive: Boolean,
        val keyTextColor: Int,
        val keyHintColor: Int,
        val actionKeyTextColor: Int,
        val actionKeyIconColor: Int,
        val spaceKeyIconColor: Int,
        val accentColor: Int,
        val symbolTabSelectedColor: Int,
        val symbolTabUnselectedColor: Int,
        val keyTextSizeSp: Float,
        val keyHintTextSizeSp: Float,
        val actionTextSizeSp: Float,
        val keyIconSizeDp: Float,
        val cornerRadiusDp: Float,
        val keyShadowOffsetDp: Float,
    ) {
        companion object {
            fun from(
                spec: XmlKeyRenderSpec,
                palette: XmlKeyboardPalette,
                isShiftActive: Boolean,
                sizeProfile: XmlImeSizeProfile,
            ): RenderSignature = RenderSignature(
                kind = spec.kind,
                action = spec.action,
                label = spec.label,
                output = spec.output,
                shiftLabel = spec.shiftLabel,
                longPressHint = spec.longPressHint,
                longPressOutput = spec.longPressOutput,
                iconResId = spec.iconResId,
                fontResId = spec.fontResId,
                isSelected = spec.isSelected,
                isShiftActive = isShiftActive,
                keyTextColor = palette.keyTextColor,
                keyHintColor = palette.keyHintColor,
                actionKeyTextColor = palette.actionKeyTextColor,
                actionKeyIconColor = palette.actionKeyIconColor,
                spaceKeyIconColor = palette.spaceKeyIconColor,
                accentColor = palette.accentColor,
                symbolTabSelectedColor = palette.symbolTabSelectedColor,
                symbolTabUnselectedColor = palette.symbolTabUnselectedColor,
                keyTextSizeSp = sizeProfile.keyTextSizeSp,
                keyHintTextSizeSp = sizeProfile.keyHintTextSizeSp,
                actionTextSizeSp = sizeProfile.actionTextSizeSp,
                keyIconSizeDp = sizeProfile.keyIconSizeDp,
                cornerRadiusDp = sizeProfile.cornerRadiusDp,
                keyShadowOffsetDp = sizeProfile.keyShadowOffsetDp,
            )
        }
    }

    private data class RoundedBackgroundKey(
        val color: Int,
        val cornerRadiusPx: Int,
    )

    private companion object {
        /**
         * Backspace waits 400 ms after its first press before repeating, while space and character
         * long presses use the system long-press timeout instead.
         */
        const val BackspaceLongPressTimeoutMs = 400L
        const val SpaceSwipeThresholdDp = 60f
        const val SpaceSwipeUpThresholdDp = 50f
    }
}
