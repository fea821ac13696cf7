/*
 * Computes the window-space frame of a key popup, which stacks a bubble, a short connector and the
 * key's own area from top to bottom. from() scales the dp constants by density and centres a
 * bubble at least twice the key's width on the key. It clamps that frame to the viewport only when
 * all four viewport bounds are given. It then places the key's centre inside the popup, kept far
 * enough from both edges for the tail to fit.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import kotlin.math.roundToInt

/** Popup frame geometry around an XML key, including the tail sub-frame used by bubble rendering. */
data class XmlKeyPopupRenderSpec(
    val widthPx: Int,
    val heightPx: Int,
    val xPx: Int,
    val yPx: Int,
    val bubbleHeightPx: Int,
    val connectionHeightPx: Int,
    val keyAreaHeightPx: Int,
    val anchorWidthPx: Int,
    val anchorCenterInPopupPx: Int,
) {
    companion object {
        fun from(
            anchorWidthPx: Int,
            anchorHeightPx: Int,
            anchorLeftInWindowPx: Int,
            anchorTopInWindowPx: Int,
            density: Float,
            viewportLeftInWindowPx: Int? = null,
            viewportTopInWindowPx: Int? = null,
            viewportWidthPx: Int? = null,
            viewportHeightPx: Int? = null,
        ): XmlKeyPopupRenderSpec {
            val bubbleHeightPx = (BubbleHeightDp * density).roundToInt()
            val connectionHeightPx = (ConnectionHeightDp * density).roundToInt()
            val minBubbleWidthPx = (MinBubbleWidthDp * density).roundToInt()
            // For example, a 40 px key at density 2 gives 80 px, which is below the 128 px
            // minimum, so the bubble is 128 px wide.
            val bubbleWidthPx = (anchorWidthPx * 2).coerceAtLeast(minBubbleWidthPx)
            val keyAreaHeightPx = anchorHeightPx.coerceAtLeast(1)
            // At density 2 with a 50 px key, this is 90 + 12 + 50 = 152 px. yPx sits 102 px above
            // the key's top, so the key area lands over the key itself.
            val totalHeightPx = bubbleHeightPx + connectionHeightPx + keyAreaHeightPx
            val anchorCenterInWindowPx = anchorLeftInWindowPx + (anchorWidthPx / 2f)
            // For example, with the key's left edge at 100 and a width of 40, the centre is 120
            // and xPx is 120 − 64 = 56.
            val placement = XmlPopupPlacementSpec(
                xPx = (anchorCenterInWindowPx - (bubbleWidthPx / 2f)).roundToInt(),
                yPx = anchorTopInWindowPx - bubbleHeightPx - connectionHeightPx,
                widthPx = bubbleWidthPx,
                heightPx = totalHeightPx,
            ).let { raw ->
                if (
                    viewportLeftInWindowPx != null &&
                    viewportTopInWindowPx != null &&
                    viewportWidthPx != null &&
                    viewportHeightPx != null
                ) {
                    // Without all four viewport values the raw frame is used unchanged and may
                    // extend past the viewport.
                    XmlPopupPlacementSpec.clampToViewport(
                        desiredX = raw.xPx,
                        desiredY = raw.yPx,
                        desiredWidth = raw.widthPx,
                        desiredHeight = raw.heightPx,
                        viewportLeftInWindowPx = viewportLeftInWindowPx,
                        viewportTopInWindowPx = viewportTopInWindowPx,
                        viewportWidthPx = viewportWidthPx,
                        viewportHeightPx = viewportHeightPx,
                    )
                } else {
                    raw
                }
            }
            // The anchor width is capped to the popup width, and half of it is the smallest
            // allowed offset of the key centre from the popup's left edge.
            val anchorCenterInPopupPx = anchorWidthPx.coerceAtLeast(1).coerceAtMost(placement.widthPx) / 2f
            val centerInPopup = anchorCenterInPopupPx.roundToInt().coerceAtLeast(1)
            // The upper bound is raised to at least the lower one so the coerceIn range below is
            // never empty, since coerceIn throws when min exceeds max. With a 128 px popup and a
            // 40 px key, the range is [20, 108].
            val tailRange = (placement.widthPx - anchorCenterInPopupPx)
                .roundToInt()
                .coerceAtLeast(centerInPopup)
            // The anchor centre is re-measured against the clamped xPx, so a shift made by the
            // viewport clamp moves it the other way. In the example, 120 − 56 = 64, which lies
            // within [20, 108].
            return XmlKeyPopupRenderSpec(
                widthPx = placement.widthPx,
                heightPx = placement.heightPx,
                xPx = placement.xPx,
                yPx = placement.yPx,
                bubbleHeightPx = bubbleHeightPx,
                connectionHeightPx = connectionHeightPx,
                keyAreaHeightPx = keyAreaHeightPx,
                anchorWidthPx = anchorWidthPx.coerceAtLeast(1).coerceAtMost(placement.widthPx),
                anchorCenterInPopupPx = (anchorCenterInWindowPx - placement.xPx.toFloat())
                    .roundToInt()
                    .coerceIn(centerInPopup, tailRange),
            )
        }

        private const val BubbleHeightDp = 45f
        private const val ConnectionHeightDp = 6f
        private const val MinBubbleWidthDp = 64f
    }
}
