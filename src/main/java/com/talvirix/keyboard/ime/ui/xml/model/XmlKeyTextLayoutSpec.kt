/*
 * Chooses font-padding flags for a key's label and long-press hint from its font resource: only
 * R.font.ukijekran turns padding on, and both flags always share one value.
 */
package com.talvirix.keyboard.ime.ui.xml.model

import androidx.annotation.FontRes
import com.talvirix.keyboard.R

internal data class XmlKeyTextLayoutSpec(
    val includeFontPadding: Boolean,
    val longPressHintIncludeFontPadding: Boolean,
) {
    companion object {
        fun forCharacter(
            @FontRes fontResId: Int?,
        ): XmlKeyTextLayoutSpec {
            // A null fontResId or any other font compares unequal, so both flags come out false.
            val uses16DotBitmapFont = fontResId == R.font.ukijekran
            return XmlKeyTextLayoutSpec(
                includeFontPadding = uses16DotBitmapFont,
                longPressHintIncludeFontPadding = uses16DotBitmapFont,
            )
        }
    }
}
