/*
 * Treats the three letter variants (plain, shift and caps) as letter mode; every other
 * KeyboardMode is not.
 */
@file:JvmName("XmlPanelContentKt")

package com.talvirix.keyboard.ime.ui.xml.model

import com.talvirix.keyboard.ime.model.KeyboardMode

internal fun KeyboardMode.isLetterMode(): Boolean {
    return this == KeyboardMode.LETTERS ||
        this == KeyboardMode.LETTERS_SHIFT ||
        this == KeyboardMode.LETTERS_CAPS
}
