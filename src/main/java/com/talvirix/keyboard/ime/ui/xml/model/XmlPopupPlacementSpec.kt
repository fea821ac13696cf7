/*
 * Holds a popup's rectangle in window pixels, and its companion builds one by shrinking a desired
 * size to fit a viewport and then moving the position so the popup stays inside it.
 */
package com.talvirix.keyboard.ime.ui.xml.model

data class XmlPopupPlacementSpec(
    val xPx: Int,
    val yPx: Int,
    val widthPx: Int,
    val heightPx: Int,
) {
    companion object {
        fun clampToViewport(
            desiredX: Int,
            desiredY: Int,
            desiredWidth: Int,
            desiredHeight: Int,
            viewportLeftInWindowPx: Int,
            viewportTopInWindowPx: Int,
            viewportWidthPx: Int,
            viewportHeightPx: Int,
            allowTopOverflow: Boolean = false,
        ): XmlPopupPlacementSpec {
            // Raising the viewport to at least 1 and capping the size to it keeps maxX and maxY at
            // or above minX and minY, so coerceIn never gets an empty range.
            val safeViewportWidthPx = viewportWidthPx.coerceAtLeast(1)
            val safeViewportHeightPx = viewportHeightPx.coerceAtLeast(1)
            val width = desiredWidth.coerceAtLeast(1).coerceAtMost(safeViewportWidthPx)
            val height = desiredHeight.coerceAtLeast(1).coerceAtMost(safeViewportHeightPx)
            val minX = viewportLeftInWindowPx
            val maxX = viewportLeftInWindowPx + safeViewportWidthPx - width
            val minY = viewportTopInWindowPx
            val maxY = viewportTopInWindowPx + safeViewportHeightPx - height
            // Example: viewport left 0 and width 100, popup width 40 and desiredX 80 give maxX 60,
            // so x becomes 60.
            val x = desiredX.coerceIn(minX, maxX)
            // With allowTopOverflow, a popup placed above the viewport keeps its position.
            val y = if (allowTopOverflow && desiredY < minY) desiredY else desiredY.coerceIn(minY, maxY)
            return XmlPopupPlacementSpec(
                xPx = x,
                yPx = y,
                widthPx = width,
                heightPx = height,
            )
        }
    }
}
