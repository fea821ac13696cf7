/*
 * Bundles the layout direction, horizontal gravity and viewport-fill flag for the candidate area,
 * chosen only by whether the language is Uyghur.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import android.view.Gravity
import android.view.View.LAYOUT_DIRECTION_LTR
import android.view.View.LAYOUT_DIRECTION_RTL

data class XmlCandidateLayoutDirectionSpec(
    val rootLayoutDirection: Int,
    val layoutDirection: Int,
    val horizontalGravity: Int,
    val fillViewportWidth: Boolean,
) {
    companion object {
        /**
         * Both branches use START gravity and fill the viewport; only the direction differs, so in
         * the RTL case START resolves to the right edge.
         */
        fun from(isUyghur: Boolean): XmlCandidateLayoutDirectionSpec =
            if (isUyghur) {
                XmlCandidateLayoutDirectionSpec(
                    rootLayoutDirection = LAYOUT_DIRECTION_RTL,
                    layoutDirection = LAYOUT_DIRECTION_RTL,
                    horizontalGravity = Gravity.START,
                    fillViewportWidth = true,
                )
            } else {
                XmlCandidateLayoutDirectionSpec(
                    rootLayoutDirection = LAYOUT_DIRECTION_LTR,
                    layoutDirection = LAYOUT_DIRECTION_LTR,
                    horizontalGravity = Gravity.START,
                    fillViewportWidth = true,
                )
            }
    }
}
