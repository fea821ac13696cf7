package com.talvirix.keyboard.overlay

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Hit-tests one window's accessibility tree at a screen point, for the floating ball's drop.
 * The caller owns (and recycles) the root; every node obtained here is recycled here.
 */
object TextNodeFinder {

    /**
     * The text of the smallest visible node that holds text and whose screen bounds contain the
     * point: the innermost node is the one the user aimed at (a list item's label, not the list).
     */
    fun findTextAtPoint(root: AccessibilityNodeInfo?, x: Int, y: Int): TextHitResult? {
        root ?: return null
        var best: TextHitResult? = null
        visit(root, 0) { node, _, bounds ->
            val text = node.text?.toString()
            if (!text.isNullOrBlank() && node.isVisibleToUser && bounds.contains(x, y)) {
                val area = bounds.width().toLong() * bounds.height()
                val bestArea = best?.bounds?.let { it.width().toLong() * it.height() }
                if (bestArea == null || area < bestArea) best = TextHitResult(text, Rect(bounds))
            }
        }
        return best
    }

    /** One line per node (indented by depth): class, bounds, visibility, text; `*` marks a node holding the point. */
    fun buildDebugSummary(root: AccessibilityNodeInfo?, x: Int, y: Int): String {
        root ?: return "(no root)"
        return buildString {
            visit(root, 0) { node, depth, bounds ->
                append("  ".repeat(depth))
                append(if (bounds.contains(x, y)) '*' else '-')
                append(' ').append(node.className?.toString().orEmpty())
                append(' ').append(bounds.toShortString())
                if (!node.isVisibleToUser) append(" invisible")
                node.text?.let { append(" text=").append(it.toString().replace("\n", "\\n").take(40)) }
                append('\n')
            }
        }.trimEnd()
    }

    private fun visit(
        node: AccessibilityNodeInfo,
        depth: Int,
        action: (AccessibilityNodeInfo, Int, Rect) -> Unit,
    ) {
        val bounds = Rect()
        node.getBoundsInScreen(bounds)
        action(node, depth, bounds)
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            visit(child, depth + 1, action)
            child.recycle()
        }
    }
}
