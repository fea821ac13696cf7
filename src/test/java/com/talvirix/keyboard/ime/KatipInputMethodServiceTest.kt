package com.talvirix.keyboard.ime

import android.Manifest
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
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.KeyboardSettingsManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.TestBackend
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.ime.model.ChineseInputMode
import com.talvirix.keyboard.ime.ui.TranslationEditText
import com.talvirix.keyboard.ime.ui.xml.view.XmlKeyView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import com.talvirix.keyboard.network.request.LoginRequest
import com.talvirix.keyboard.network.request.SendCodeRequest
import com.talvirix.keyboard.service.ServiceLocator
import kotlinx.coroutines.runBlocking
import java.time.Duration

/**
 * The keyboard service started as the system starts it, typing into a real EditText through the
 * key views of the XML keyboard it renders.
 */
@RunWith(RobolectricTestRunner::class)
class KatipInputMethodServiceTest {
    private lateinit var editText: EditText
    private lateinit var keyboard: View
    private val services = mutableListOf<ServiceController<KatipInputMethodService>>()

    /** Destroying the services shuts Rime down, which must not be left to the JVM's exit. */
    @After
    fun destroyServices() = services.forEach { it.destroy() }

    private fun startInput(configure: EditText.() -> Unit = {}) {
        val service = Robolectric.buildService(KatipInputMethodService::class.java).also(services::add).create().get()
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

    /**
     * Lets the main looper, Room's background queries and Rime (which compiles its dictionaries on
     * the first letter) finish: candidates come from all three.
     */
    private fun idle(until: () -> Boolean = { true }) {
        repeat(500) {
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

    /** Long-presses space and holds it [millis] more; the recorder times the take by the wall clock. */
    private fun holdSpace(millis: Long) {
        val space = required("SPACE", find(keyboard) { it.contentDescription == "SPACE" && visible(it) })
        val time = SystemClock.uptimeMillis()
        space.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 2f, 2f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        Thread.sleep(millis)
        space.dispatchTouchEvent(MotionEvent.obtain(time, time + 600, MotionEvent.ACTION_UP, 2f, 2f, 0))
        idle()
    }

    /** Drags the space bar sideways past its swipe threshold, which switches to the next language. */
    private fun swipeSpace() {
        val space = required("SPACE", find(keyboard) { it.contentDescription == "SPACE" && visible(it) })
        val time = SystemClock.uptimeMillis()
        space.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 2f, 2f, 0))
        space.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 302f, 2f, 0))
        space.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 302f, 2f, 0))
        idle()
    }

    private fun logIn(phone: String) = runBlocking {
        val api = ServiceLocator.apiService
        api.sendVerificationCode(SendCodeRequest(phone))
        val code = TestBackend.server.lastSmsCode(phone)!!
        AuthManager.saveToken(KatipApplication.application, api.login(LoginRequest(phone, code)).data!!.token)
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
    fun englishShiftCapitalisesOneLetterAndASpaceSwipeRoundTheLanguagesEndsCapsLock() {
        startInput()
        press("SHIFT")
        press("H")
        press("i")
        assertEquals("Hi", editText.text.toString())

        // A double tap locks caps; swiping through Chinese and Uyghur back to English clears it.
        // The wait keeps the first shift out of the double tap's 500 ms.
        Thread.sleep(600)
        press("SHIFT")
        press("SHIFT")
        press("O")
        repeat(3) { swipeSpace() }
        press("k")
        assertEquals("HiOk", editText.text.toString())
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

    // At twice the density a page of candidates is wider than the bar, so it can scroll to its end.
    @Config(qualifiers = "xhdpi")
    @Test
    fun chinesePinyinComposesThroughRimeWithPartialPicksPagingAndAssociations() {
        startInput()
        keyboard.findViewById<View>(R.id.toolbarChinese).performClick()
        idle()
        "nihao".forEach { press(it.toString()) }
        // Rime answers each letter in turn; the split pinyin shows once it has caught up.
        idle { editText.text.toString() == "ni hao" }
        assertEquals("ni hao", editText.text.toString())
        required("你好", candidate("你好")).performClick()
        idle { candidate("吗") != null }
        assertEquals("你好", editText.text.toString())
        assertNotNull("association", candidate("吗"))

        // A pick covering only the start of the pinyin leaves the rest composing.
        "nihaoshijie".forEach { press(it.toString()) }
        idle { editText.text.endsWith("jie") }
        required("你好", candidate("你好")).performClick()
        idle { candidate("世界") != null }
        assertEquals("你好你好shi jie", editText.text.toString())
        // Typing on after the partial pick starts Rime over on what is still composing.
        press("BACKSPACE")
        press("e")
        idle { editText.text.endsWith("jie") }
        required("世界", candidate("世界")).performClick()
        idle()
        assertEquals("你好你好世界", editText.text.toString())

        // Scrolling the candidate bar to its end loads the next page.
        press("s")
        val bar = keyboard.findViewById<LinearLayout>(R.id.candidateContainer)
        idle { bar.childCount >= 30 }
        val shown = bar.childCount
        val scroll = keyboard.findViewById<HorizontalScrollView>(R.id.candidateScroll)
        scroll.scrollTo(bar.width, 0)
        idle { bar.childCount > shown }
        assertTrue("${bar.childCount} > $shown", bar.childCount > shown)
    }

    @Test
    fun aHorizontalStrokeInTheHandwritingPanelOffersOneAndItsClickCommitsIt() {
        KeyboardSettingsManager.getInstance(RuntimeEnvironment.getApplication()).apply {
            handwritingModelEnabled = true
            chineseInputModePreference = ChineseInputMode.HANDWRITING
        }
        startInput()
        keyboard.findViewById<View>(R.id.toolbarChinese).performClick()
        // The panel downloads the model first, then asks for writing.
        val ready = { find(keyboard) { it is TextView && it.text == "请在此处书写" && visible(it) } != null }
        idle(ready)
        assertTrue(ready())
        val canvas = required("canvas", find(keyboard) { it.javaClass.simpleName == "HandwritingDrawingView" })
        val y = canvas.height / 2f
        val time = SystemClock.uptimeMillis()
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, canvas.width * 0.2f, y, 0))
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, canvas.width * 0.5f, y, 0))
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, canvas.width * 0.8f, y, 0))
        // Recognition starts after the writer's pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        idle { candidate("一") != null }
        required("一", candidate("一")).performClick()
        idle()
        assertEquals("一", editText.text.toString())
    }

    @Test
    fun withTheModelDeletedAndSwitchedOffTheHandwritingPanelLeadsToKeyboardSettings() {
        runBlocking { ServiceLocator.getHandwritingRecognizer().deleteModel() }
        KeyboardSettingsManager.getInstance(RuntimeEnvironment.getApplication()).chineseInputModePreference =
            ChineseInputMode.HANDWRITING
        startInput()
        keyboard.findViewById<View>(R.id.toolbarChinese).performClick()
        idle()
        required("settings link", find(keyboard) { it is TextView && it.text.startsWith("前往设置开启") && visible(it) })
            .performClick()
        val started = shadowOf(KatipApplication.application).nextStartedActivity
        assertTrue(started.getBooleanExtra("OPEN_KEYBOARD_SETTINGS", false))
    }

    @Test
    fun aLongEnoughRecordingCommitsTheRecognisedTextAndAShortOneIsDropped() {
        logIn("13700000001")
        shadowOf(KatipApplication.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        startInput()
        holdSpace(300)
        assertEquals(editText.context.getString(R.string.toast_speech_too_short), ShadowToast.getTextOfLatestToast())
        assertEquals("", editText.text.toString())

        holdSpace(2100)
        // The stand-in recognizer describes the recording it got.
        idle { editText.text.isNotEmpty() }
        assertTrue(editText.text.toString(), editText.text.startsWith("录音"))
    }

    @Test
    fun theTranslationBarTranslatesChineseIntoTheEditorAndRefusesASensitiveWord() {
        logIn("13700000002")
        startInput()
        keyboard.findViewById<View>(R.id.toolbarChinese).performClick()
        keyboard.findViewById<View>(R.id.toolbarTranslate).performClick()
        idle()
        val bar = keyboard.findViewById<TranslationEditText>(R.id.translationInput)
        // Text put into the bar's own field (a paste) is the bar's text.
        bar.setText("你好")
        keyboard.findViewById<View>(R.id.translationSubmit).performClick()
        idle { editText.text.isNotEmpty() }
        assertEquals("ياخشىمۇسىز", editText.text.toString())

        bar.setText("赌博")
        bar.setSelection(2)
        keyboard.findViewById<View>(R.id.translationSubmit).performClick()
        idle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(editText.context.getString(R.string.toast_translation_failed), ShadowToast.getTextOfLatestToast())
        assertEquals("ياخشىمۇسىز", editText.text.toString())

        // The bar stays on a switch to Uyghur and keys type into it; English closes it.
        keyboard.findViewById<View>(R.id.toolbarUyghur).performClick()
        idle()
        press("ر")
        assertEquals("赌博ر", bar.text.toString())
        assertEquals("ياخشىمۇسىز", editText.text.toString())
        keyboard.findViewById<View>(R.id.toolbarEnglish).performClick()
        idle()
        press("a")
        assertEquals("ياخشىمۇسىزa", editText.text.toString())
    }

    companion object {
        /** ApiClient reads the backend's URL once, so it is set before the application starts. */
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            TestBackend.server
        }
    }
}
