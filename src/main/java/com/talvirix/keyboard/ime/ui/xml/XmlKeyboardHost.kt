/*
 * Adapts an XmlKeyboardRootView to the ImeKeyboardHost contract: the view is built once from the
 * given context and callbacks, and every render and dispose call is passed straight to it.
 */
package com.talvirix.keyboard.ime.ui.xml

import android.content.Context
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardCallbacks
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardHost
import com.talvirix.keyboard.ime.ui.host.ImeKeyboardRenderState
import com.talvirix.keyboard.ime.ui.xml.view.XmlKeyboardRootView

class XmlKeyboardHost(
    context: Context,
    callbacks: ImeKeyboardCallbacks,
) : ImeKeyboardHost {
    override val view = XmlKeyboardRootView(context, callbacks)

    override fun render(state: ImeKeyboardRenderState) {
        view.render(state)
    }

    override fun dispose() {
        view.dispose()
    }
}
