package com.talvirix.keyboard.ime

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.drawable.ColorDrawable
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.KeyboardSettingsManager
import com.talvirix.keyboard.R
import com.talvirix.keyboard.TestBackend
import com.talvirix.keyboard.WeChatBridgeActivity
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.ime.model.UyghurLayoutType
import com.talvirix.keyboard.ime.ui.KeyboardTheme
import com.talvirix.keyboard.ime.ui.xml.model.XmlKeyboardPalette
import com.talvirix.keyboard.network.model.CommonWordPhraseRequest
import com.talvirix.keyboard.network.request.LoginRequest
import com.talvirix.keyboard.network.request.SendCodeRequest
import com.talvirix.keyboard.service.ServiceLocator
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The keyboard's panels and modes through the running service and the XML views it renders; a
 * restart is a new service over the same database and settings.
 */
@RunWith(RobolectricTestRunner::class)
class KeyboardPanelsTest {
    init {
        // The service's hot-word source builds ApiClient, which reads its base URL once.
        TestBackend.server
    }

    private var controller: ServiceController<KatipInputMethodService>? = null
    private lateinit var service: KatipInputMethodService
    private lateinit var editText: EditText
    private lateinit var keyboard: View

    private fun startService() {
        controller?.destroy()
        controller = Robolectric.buildService(KatipInputMethodService::class.java).create()
        service = controller!!.get()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        editText = EditText(activity)
        activity.setContentView(editText)
        val info = EditorInfo()
        val connection = editText.onCreateInputConnection(info)
        keyboard = service.onCreateInputView()
        InputMethodService::class.java
            .getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.java)
            .apply { isAccessible = true }
            .invoke(service, connection, info, false)
        service.onStartInputView(info, false)
        idle()
    }

    @After
    fun resetSettings() {
        controller?.destroy()
        KeyboardSettingsManager.getInstance(editText.context).apply {
            darkModeEnabled = false
            uyghurLayoutTypePreference = UyghurLayoutType.LAYOUT_26
            keyboardHeightLevel = 0
        }
    }

    /** Runs the main looper (with its clock, for the remote debounce) until [until] holds. */
    private fun idle(until: () -> Boolean = { true }) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            keyboard.measure(
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST)
            )
            keyboard.layout(0, 0, 1080, keyboard.measuredHeight)
            if (until()) return
            Thread.sleep(10)
        }
    }

    private fun click(view: View?) {
        assertNotNull(view)
        view!!.performClick()
        idle()
    }

    private fun press(label: String) {
        val key = find { it.contentDescription == label && it.isShownHere() }
        assertNotNull("no key $label", key)
        val time = SystemClock.uptimeMillis()
        key!!.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 2f, 2f, 0))
        key.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 2f, 2f, 0))
        idle()
    }

    /** The shown view with a click listener that holds the text [text] (itself or as a label). */
    private fun clickable(text: String): View? =
        find { it is TextView && it.text.toString() == text && it.isShownHere() }
            ?.let { label -> generateSequence(label) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }

    private fun toolbar(id: Int) = click(keyboard.findViewById(id))

    private fun string(id: Int) = editText.context.getString(id)

    /** The keyboard is not in a window here, so View.isShown would always be false. */
    private fun View.isShownHere(): Boolean =
        visibility == View.VISIBLE && (this === keyboard || (parent as? View)?.isShownHere() == true)

    private fun find(view: View = keyboard, match: (View) -> Boolean): View? = all(view).firstOrNull(match)

    private fun all(view: View = keyboard): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(all(view.getChildAt(i)))
    }

    @Test
    fun emojiPicksCommitAndShowAsRecentsAfterARestart() {
        startService()
        toolbar(R.id.toolbarEmoji)
        val picks = listOf("😃", "😄", "😁", "😆", "😅", "🤣")
        picks.forEach { emoji ->
            click(clickable(emoji))
            idle { service.keyboardState.recentEmojis.firstOrNull() == emoji }
        }
        assertEquals(picks.joinToString(""), editText.text.toString())
        // The panel's backspace takes the last emoji whole, not half of its surrogate pair.
        click(find { it is ImageView && it.hasOnClickListeners() && shadowOf(it.drawable).createdFromResId == R.drawable.delete })
        assertEquals(picks.dropLast(1).joinToString(""), editText.text.toString())

        startService()
        toolbar(R.id.toolbarEmoji)
        idle { find { it is TextView && it.text == "🕘" } != null }
        val shown = all().filter { it is TextView && it.text.toString() in picks && it.isShownHere() }
            .map { (it as TextView).text.toString() }.toList()
        assertEquals(picks.reversed(), shown)
    }

    @Test
    fun copiedTextShowsInTheClipboardPanelAndAClickCommitsIt() {
        startService()
        service.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("copied", "复制的一段话"))
        idle { service.keyboardState.clipboardItems.any { it.text == "复制的一段话" } }
        toolbar(R.id.toolbarToolPanel)
        click(clickable(string(R.string.tool_panel_clipboard)))

        click(clickable("复制的一段话"))
        assertEquals("复制的一段话", editText.text.toString())
    }

    @Test
    fun theToolPanelShowsTheServersPromotionWhichOpensItsMiniProgram() {
        startService()
        toolbar(R.id.toolbarToolPanel)
        // The stand-in's Chinese promotion is named like the translate feature, so it shows twice.
        val translate = string(R.string.tool_panel_translate)
        idle { all().count { it is TextView && it.text.toString() == translate && it.isShownHere() } == 2 }
        val promotion = all().first { it is TextView && it.text.toString() == translate && it.isShownHere() }
        click(generateSequence(promotion) { it.parent as? View }.first { it.hasOnClickListeners() })

        val started = shadowOf(service).nextStartedActivity
        assertEquals(WeChatBridgeActivity::class.java.name, started.component?.className)
        assertEquals("gh_000000000000", started.getStringExtra(WeChatBridgeActivity.EXTRA_USER_NAME))
    }

    @Test
    fun the32KeyUyghurLayoutIsKeptAcrossARestart() {
        startService()
        toolbar(R.id.toolbarUyghur)
        // ژ has its own key only on the 32-key layout (the 26-key one has it under د).
        assertNull(find { it.contentDescription == "ژ" && it.isShownHere() })
        toolbar(R.id.toolbarLayoutSelector)
        click(clickable("32 ھەرپلىك"))

        startService()
        toolbar(R.id.toolbarUyghur)
        assertNotNull(find { it.contentDescription == "ژ" && it.isShownHere() })
    }

    @Test
    fun aHeightLevelMakesTheKeyboardTaller() {
        startService()
        val before = keyboard.measuredHeight
        toolbar(R.id.toolbarToolPanel)
        click(clickable(string(R.string.tool_panel_keyboard_height)))
        // The top of the tier slider is the highest level.
        val slider = find { it.javaClass.simpleName == "TierSliderView" }!!
        val time = SystemClock.uptimeMillis()
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 2f, 0f, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 2f, 0f, 0))
        idle()
        click(clickable(string(R.string.keyboard_height_adjust_done)))

        assertTrue("${keyboard.measuredHeight} > $before", keyboard.measuredHeight > before)
    }

    @Test
    fun darkModeChangesThePaletteAndIsKept() {
        startService()
        val dark = XmlKeyboardPalette.from(KeyboardTheme.getColors(true)).keyboardBackground
        toolbar(R.id.toolbarToolPanel)
        click(find { it is Switch })
        assertEquals(dark, (keyboard.background as ColorDrawable).color)

        startService()
        assertEquals(dark, (keyboard.background as ColorDrawable).color)
    }

    @Test
    fun aHotWordFromTheServerShowsWithTheCloudBadgeForItsKeyword() {
        startService()
        toolbar(R.id.toolbarUyghur)
        listOf("ر", "ە", "ھ", "م", "ە", "ت").forEach(::press)
        idle { find { it.contentDescription == "رەھمەت سىزگە" && it !is TextView } != null }
        val chip = find { it.contentDescription == "رەھمەت سىزگە" && it !is TextView } as ViewGroup
        val badge = all(chip).filterIsInstance<ImageView>().single()
        assertEquals(View.VISIBLE, badge.visibility)
        // A plain dictionary word carries no badge.
        val plain = find { it.contentDescription == "رەھمەت" && it !is TextView } as ViewGroup
        assertEquals(View.GONE, all(plain).filterIsInstance<ImageView>().single().visibility)
    }

    @Test
    fun aCommonWordAndAHotWordShowWithTheCloudBadgeAmongThePinyinCandidatesAndTheCommonWordCommits() {
        runBlocking {
            val api = ServiceLocator.apiService
            api.sendVerificationCode(SendCodeRequest("13700000003"))
            val code = TestBackend.server.lastSmsCode("13700000003")!!
            AuthManager.saveToken(KatipApplication.application, api.login(LoginRequest("13700000003", code)).data!!.token)
            api.createUserWord(CommonWordPhraseRequest(word = "明天见，注意安全", keyword = "mtj"))
        }
        // ServiceLocator keeps the first cloud user-word source it builds, which reads the login of
        // an earlier test's application; the service builds it again on this one.
        ServiceLocator::class.java.getDeclaredField("_cloudUserWordService").apply { isAccessible = true }.set(null, null)
        startService()
        toolbar(R.id.toolbarChinese)
        val chip = { word: String -> find { it.contentDescription == word && it !is TextView && it.hasOnClickListeners() } }
        val badged = { word: String -> chip(word)?.let { all(it).filterIsInstance<ImageView>().single().visibility } == View.VISIBLE }
        "mtj".forEach { press(it.toString()) }
        idle { badged("明天见，注意安全") }
        assertTrue(badged("明天见，注意安全"))
        click(chip("明天见，注意安全"))
        assertEquals("明天见，注意安全", editText.text.toString())

        // The pick ended Rime's composition, so the next pinyin composes on its own.
        "fanyi".forEach { press(it.toString()) }
        idle { badged("翻译") }
        assertTrue(badged("翻译"))
    }
}
