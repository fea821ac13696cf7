/*
 * Contract for a keyboard view the input method can render and dispose.
 */
package com.talvirix.keyboard.ime.ui.host

import android.view.View

interface ImeKeyboardHost {
    val view: View
    fun render(state: ImeKeyboardRenderState)
    fun dispose()
}
