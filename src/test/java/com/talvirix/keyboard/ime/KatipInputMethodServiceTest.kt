package com.talvirix.keyboard.ime

import android.app.Activity
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import com.talvirix.keyboard.R
import com.talvirix.keyboard.TestBackend
import com.talvirix.keyboard.ime.ui.xml.view.XmlKeyView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The keyboard service started as the system starts it, typing into a real EditText through the
 * key views of the XML keyboard it renders.
 */
@RunWith(RobolectricTestRunner::class)
class KatipInputMethodServiceTest {
    init {
        // The service builds the hot-word and cloud-word sources, and with them ApiClient, which
        // reads its base URL once: the stand-in backend must be up first.
        TestBackend.server
    }

    private lateinit var editText: EditText
    private lateinit var keyboard: View

    private fun startInput(configure: EditText.() -> Unit = {}) {
        val service = Robolectric.buildService(KatipInputMethodService::class.java).create().get()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        editText = EditText(activity).apply(configure)
        activity.setContentView(editText)
        val info = EditorInfo()
        val connection = editText.onCreateInputConnection(info)
        keyboard = service.onCreateInputView()
        InputMethodService::class.java
            .getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.java)
            .apply { isAccessible = true }
            .invoke(service, connection, info, false)
        service.onStartInputView(info, false)
        layOut()
    }

    private fun layOut() {
        keyboard.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST)
        )
        keyboard.layout(0, 0, 1080, keyboard.measuredHeight)
    }

    /** Touches the shown view described as [description] (key label, action name or candidate). */
    private fun press(description: String) {
        val view = required(description, find(keyboard) { it.contentDescription == description && visible(it) })
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 2f, 2f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 2f, 2f, 0))
        idle()
    }

    /** Lets the main looper and Room's background queries finish (candidates come from both). */
    private fun idle(until: () -> Boolean = { true }) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            layOut()
            if (until()) return
            Thread.sleep(10)
        }
    }

    private fun candidate(text: String) =
        find(keyboard) { it.contentDescription == text && it !is XmlKeyView && it.hasOnClickListeners() && visible(it) }

    /** The keyboard is not in a window here, so View.isShown would always be false. */
    private fun visible(view: View): Boolean =
        view.visibility == View.VISIBLE && (view === keyboard || (view.parent as? View)?.let(::visible) == true)

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        }
        return null
    }

    private fun required(what: String, view: View?): View {
        assertNotNull("no view for $what", view)
        return view!!
    }

    @Test
    fun uyghurVowelTakesHamzaAtWordStartAndADictionaryCandidateCommitsWithASpace() {
        startInput()
        keyboard.findViewById<View>(R.id.toolbarUyghur).performClick()
        idle()
        // At a word start the vowel key shows and types its hamza form, which Backspace removes whole.
        press("ئا")
        assertEquals("ئا", editText.text.toString())
        press("BACKSPACE")
        assertEquals("", editText.text.toString())
        press("ئا")
        listOf("ل", "م", "ا").forEach(::press)
        assertEquals("ئالما", editText.text.toString())

        idle { candidate("ئالما") != null }
        required("candidate", candidate("ئالما")).performClick()
        idle()
        assertEquals("ئالما ", editText.text.toString())
    }

    @Test
    fun englishShiftCapitalisesOneLetter() {
        startInput()
        press("SHIFT")
        press("H")
        press("i")
        assertEquals("Hi", editText.text.toString())
    }

    @Test
    fun numbersModeOffersTheExpressionResultAsACandidate() {
        startInput()
        press("123")
        listOf("6", "*", "7").forEach(::press)
        idle { candidate("42") != null }
        required("result candidate", candidate("42")).performClick()
        idle()
        assertEquals("42", editText.text.toString())
    }

    @Test
    fun symbolTabSwitchAndPairedMarkPutsTheCursorInside() {
        startInput()
        press("123")
        press("#+=")
        press(editText.context.getString(R.string.symbol_tab_uyghur))
        press("(")
        assertEquals("()", editText.text.toString())
        assertEquals(1, editText.selectionStart)
    }

    @Test
    fun backspaceDeletesHamzaWithItsVowelAndEnterFollowsTheEditor() {
        startInput { setText("سالام ئا"); setSelection(text.length) }
        press("BACKSPACE")
        assertEquals("سالام ", editText.text.toString())

        var action = -1
        startInput {
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { _, id, _ -> action = id; true }
        }
        press("DYNAMIC_ENTER")
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)

        startInput { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }
        press("DYNAMIC_ENTER")
        assertEquals("\n", editText.text.toString())
    }
}
