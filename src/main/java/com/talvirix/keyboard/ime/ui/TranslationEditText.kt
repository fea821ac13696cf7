/*
 * An EditText that reports user edits and selection changes to optional listeners. While
 * suppressEditorCallbacks is set, both reports are skipped, so code can write text into the field
 * without it being reported as a user edit. After each text change, the listener receives the full
 * text and a selection adjusted by normalizedRenderSelection, together with the current
 * renderedRevision.
 */
package com.talvirix.keyboard.ime.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import com.talvirix.keyboard.ime.translation.normalizedRenderSelection

class TranslationEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : EditText(context, attrs, defStyleAttr) {
    var suppressEditorCallbacks = false
    var renderedRevision = 0L
    var onNativeEditListener: ((String, Int, Int, Long) -> Unit)? = null
    var onSelectionChangedListener: ((Int, Int) -> Unit)? = null

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (suppressEditorCallbacks) return
                val text = s?.toString().orEmpty()
                // A negative selection start falls back to the end of the text, and a negative end
                // falls back to the start, which gives a collapsed cursor.
                val selectionStart = selectionStart.takeIf { it >= 0 } ?: text.length
                val selectionEnd = selectionEnd.takeIf { it >= 0 } ?: selectionStart
                val selection = normalizedRenderSelection(text, selectionStart, selectionEnd)
                onNativeEditListener?.invoke(text, selection.start, selection.end, renderedRevision)
            }
        })
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // The raw selection is passed on here, without the adjustment that afterTextChanged
        // applies.
        if (!suppressEditorCallbacks) {
            onSelectionChangedListener?.invoke(selStart, selEnd)
        }
    }
}
