/*
 * Shows a preview bubble for a pressed key. It uses a transparent PopupWindow placed over the
 * anchor's root view, and it draws a rounded bubble joined by a curved neck to a key-shaped tab
 * over the key. The first show creates one drawing view and one window, and later calls reuse
 * them. Text, palette and font are bound at once, while geometry work is posted to the anchor so
 * its window position and size are known. XmlKeyPopupRenderSpec.from turns those numbers into the
 * popup's position and sizes, and the posted block then measures, lays out and shows or moves the
 * window. currentAnchor is the shared token that lets a newer show, or dismiss, cancel a post that
 * is still waiting.
 */
package com.talvirix.keyboard.ime.ui.xml.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.core.content.res.ResourcesCompat
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyPopupRenderSpec
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette

/**
 * 通过挂在根视图上的透明 PopupWindow 显示按键预览气泡。
 */
class XmlKeyPopupWindow {
    /**
     * Created on the first show and kept afterwards; dismiss hides the window but does not clear
     * it, so the next show reuses it.
     */
    private var popupWindow: PopupWindow? = null
    private var popupView: ConnectedKeyPopupView? = null
    /**
     * Holds the anchor from the latest show. The posted block runs only while this still matches,
     * and dismiss sets it to null.
     */
    private var currentAnchor: View? = null

    fun show(
        anchor: View,
        text: String,
        palette: XmlKeyboardPalette,
        fontResId: Int?,
    ) {
        // Text that is empty or only whitespace hides any visible popup instead of drawing an
        // empty bubble.
        if (text.isBlank()) {
            dismiss()
            return
        }

        val view = popupView ?: ConnectedKeyPopupView(anchor.context).also { created ->
            popupView = created
            // The last argument makes the window not focusable, so it never takes input focus.
            // With clipping disabled, the window may be placed partly past the screen edges. The
            // transparent background leaves only the drawn path visible.
            popupWindow = PopupWindow(created, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false).apply {
                isOutsideTouchable = false
                isClippingEnabled = false
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
        currentAnchor = anchor

        // A null font id, or a font that ResourcesCompat returns as null, falls back to
        // Typeface.DEFAULT.
        val typeface = fontResId
            ?.let { ResourcesCompat.getFont(anchor.context, it) }
            ?: Typeface.DEFAULT
        view.bind(text = text, palette = palette, typeface = typeface)
        // Geometry waits for a post so that getLocationInWindow and the anchor size reflect
        // finished layout. The text was bound before the post, so a popup that is already showing
        // repaints the new label right away.
        anchor.post {
            // A later show for another anchor, or a dismiss, has replaced currentAnchor, so this
            // post is stale and exits. The identity check lets a repeated show on the same anchor
            // proceed.
            if (!anchor.isAttachedToWindow || currentAnchor !== anchor) return@post
            val popupWindow = popupWindow ?: return@post

            val anchorPointInWindow = IntArray(2)
            anchor.getLocationInWindow(anchorPointInWindow)
            val rootView = anchor.rootView
            val rootPointInWindow = IntArray(2)
            rootView.getLocationInWindow(rootPointInWindow)
            // Anchor and root are both measured in window coordinates, so the spec can place the
            // anchor relative to the root viewport. A root with zero size, such as one not yet
            // laid out, falls back to the display size.
            val spec = XmlKeyPopupRenderSpec.from(
                anchorWidthPx = anchor.width,
                anchorHeightPx = anchor.height,
                anchorLeftInWindowPx = anchorPointInWindow[0],
                anchorTopInWindowPx = anchorPointInWindow[1],
                density = anchor.resources.displayMetrics.density,
                viewportLeftInWindowPx = rootPointInWindow[0],
                viewportTopInWindowPx = rootPointInWindow[1],
                viewportWidthPx = rootView.width.takeIf { it > 0 } ?: anchor.resources.displayMetrics.widthPixels,
                viewportHeightPx = rootView.height.takeIf { it > 0 } ?: anchor.resources.displayMetrics.heightPixels,
            )

            view.bindGeometry(spec)
            // The content is measured and laid out by hand with the exact spec size, so its width
            // and height are valid before the first onDraw.
            view.measure(
                View.MeasureSpec.makeMeasureSpec(spec.widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(spec.heightPx, View.MeasureSpec.EXACTLY),
            )
            view.layout(0, 0, spec.widthPx, spec.heightPx)

            // Any exception from showing or updating the window is swallowed; the preview then
            // simply does not appear.
            runCatching {
                if (popupWindow.isShowing) {
                    // Already visible: the same window moves and resizes to the new key without
                    // being dismissed.
                    popupWindow.update(spec.xPx, spec.yPx, spec.widthPx, spec.heightPx)
                } else {
                    popupWindow.width = spec.widthPx
                    popupWindow.height = spec.heightPx
                    // Gravity 0 sets no gravity flags, so xPx and yPx are offsets from the
                    // top-left of the root view's window.
                    popupWindow.showAtLocation(anchor.rootView, 0, spec.xPx, spec.yPx)
                }
            }
        }
    }

    /**
     * Clearing currentAnchor first also cancels a show that is still waiting in its post. Failures
     * from dismiss are ignored.
     */
    fun dismiss() {
        currentAnchor = null
        runCatching {
            popupWindow?.dismiss()
        }
    }

    /**
     * Fills, outlines and labels a single path built from the spec. Nothing is drawn until
     * bindGeometry has supplied a spec.
     */
    private class ConnectedKeyPopupView(context: Context) : View(context) {
        private var spec: XmlKeyPopupRenderSpec? = null
        private val path = Path()
        private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var text: String = ""
        private var palette: XmlKeyboardPalette = XmlKeyboardPalette.light
        private var typeface: Typeface = Typeface.DEFAULT

        fun bind(
            text: String,
            palette: XmlKeyboardPalette,
            typeface: Typeface,
        ) {
            this.text = text
            this.palette = palette
            this.typeface = typeface
            invalidate()
        }

        fun bindGeometry(spec: XmlKeyPopupRenderSpec) {
            this.spec = spec
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            val geometry = spec ?: return
            super.onDraw(canvas)

            // The path is rebuilt on every draw so it follows the latest anchor position.
            drawConnectedPath(geometry)

            // 阴影色先沿下移的路径填充，背景色再沿原路径填充。
            linePaint.style = Paint.Style.FILL
            linePaint.color = palette.popupShadowColor
            canvas.save()
            canvas.translate(0f, context.dpToPx(1f).toFloat())
            canvas.drawPath(path, linePaint)
            canvas.restore()

            linePaint.color = palette.popupBackground
            canvas.drawPath(path, linePaint)

            // The border strokes the same path over the fill, using a width of 1dp.
            linePaint.style = Paint.Style.STROKE
            linePaint.strokeWidth = context.dpToPx(1f).toFloat()
            linePaint.color = palette.popupBorderColor
            canvas.drawPath(path, linePaint)

            linePaint.style = Paint.Style.FILL
            linePaint.color = palette.popupTextColor
            linePaint.typeface = typeface
            linePaint.textAlign = Paint.Align.CENTER

            linePaint.textSize = context.spToPx(26f)
            // The large label is centred inside the bubble part.
            drawCenteredText(canvas, geometry.widthPx / 2f, geometry.bubbleHeightPx / 2f)

            // The same text is drawn again at a smaller size, centred in the key area below the
            // neck.
            linePaint.textSize = context.spToPx(18f)
            drawCenteredText(
                canvas,
                geometry.widthPx / 2f,
                geometry.bubbleHeightPx + geometry.connectionHeightPx + geometry.keyAreaHeightPx / 2f,
            )
        }

        /**
         * Traces the outline clockwise. It starts with the bubble's rounded top and right side,
         * then moves left along the bubble bottom to the neck. It curves down the tab's right
         * side, rounds the tab's two bottom corners with a 3dp radius, and climbs the left side.
         * It then curves back out to the bubble bottom and finishes the bubble's left side.
         */
        private fun drawConnectedPath(spec: XmlKeyPopupRenderSpec) {
            val width = spec.widthPx.toFloat()
            val height = spec.heightPx.toFloat()
            val anchorWidth = spec.anchorWidthPx.toFloat()
            val contentH = spec.bubbleHeightPx.toFloat()
            val r = context.dpToPx(6f).toFloat()
            val keyInset = context.dpToPx(3f).toFloat()
            val stem = context.dpToPx(6f).toFloat()
            val conn = spec.connectionHeightPx.toFloat()
            // The key centre is clamped so the tab stays inside the popup width. Example: width
            // 200, key width 60 and centre 20 give a clamped centre of 30, so anchorLeft is 0 and
            // anchorRight is 60.
            val anchorLeft = spec.anchorCenterInPopupPx.toFloat()
                .coerceIn(anchorWidth / 2f, width - anchorWidth / 2f) - anchorWidth / 2f
            val anchorRight = anchorLeft + anchorWidth

            path.reset()
            path.moveTo(r, 0f)
            path.lineTo(width - r, 0f)
            path.arcTo(RectF(width - r * 2, 0f, width, r * 2), -90f, 90f, false)
            path.lineTo(width, contentH - r)
            path.arcTo(RectF(width - r * 2, contentH - r * 2, width, contentH), 0f, 90f, false)

            path.lineTo(anchorRight + stem, contentH)
            // A quadratic curve runs from a point stem pixels outside the tab edge on the bubble
            // bottom to the tab edge at the bottom of the neck. Its control point lies halfway in
            // both directions.
            path.quadTo(anchorRight + stem / 2f, contentH + conn / 2f, anchorRight, contentH + conn)
            path.lineTo(anchorRight, height - keyInset)
            path.arcTo(RectF(anchorRight - keyInset * 2, height - keyInset * 2, anchorRight, height), 0f, 90f, false)

            path.lineTo(anchorLeft + keyInset, height)
            path.arcTo(RectF(anchorLeft, height - keyInset * 2, anchorLeft + keyInset * 2, height), 90f, 90f, false)
            path.lineTo(anchorLeft, contentH + conn)
            path.quadTo(anchorLeft - stem / 2f, contentH + conn / 2f, anchorLeft - stem, contentH)

            path.lineTo(r, contentH)
            path.arcTo(RectF(0f, contentH - r * 2, r * 2, contentH), 90f, 90f, false)
            path.lineTo(0f, r)
            path.arcTo(RectF(0f, 0f, r * 2, r * 2), 180f, 90f, false)
            path.close()
        }

        private fun drawCenteredText(
            canvas: Canvas,
            centerX: Float,
            centerY: Float,
        ) {
            // Ascent is negative, so this shifts the baseline to put the middle of the glyph box
            // on centerY. Example: ascent -24 and descent 6 give baseline = centerY + 9.
            val baseline = centerY - (linePaint.descent() + linePaint.ascent()) / 2f
            canvas.drawText(text, centerX, baseline, linePaint)
        }

        /**
         * The result is truncated to whole pixels; for example, 1dp at density 2.75 becomes 2px.
         */
        private fun Context.dpToPx(dp: Float): Int =
            (dp * resources.displayMetrics.density).toInt()

        private fun Context.spToPx(sp: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics)
    }
}
