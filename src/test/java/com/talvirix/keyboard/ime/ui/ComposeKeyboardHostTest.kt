package com.talvirix.keyboard.ime.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.talvirix.keyboard.KeyboardSettingsManager
import com.talvirix.keyboard.TestBackend
import com.talvirix.keyboard.ime.KatipInputMethodService
import com.talvirix.keyboard.ime.model.UyghurLayoutType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * The keyboard service with the stored host mode "compose": the Compose keyboard is its input view
 * and its keys, panels and selector act through the service's handlers.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ComposeKeyboardHostTest {
    init {
        // The service's hot-word source builds ApiClient, which reads its base URL once.
        TestBackend.server
    }

    private var controller: ServiceController<KatipInputMethodService>? = null
    private lateinit var service: KatipInputMethodService
    private lateinit var editText: EditText
    private lateinit var keyboard: View

    private fun startInput() {
        // Frames run only when the clock moves: a key's preview Popup otherwise keeps Robolectric
        // drawing frames forever.
        ShadowChoreographer.setPaused(true)
        KeyboardSettingsManager.getInstance(RuntimeEnvironment.getApplication()).keyboardHostMode = "compose"
        controller = Robolectric.buildService(KatipInputMethodService::class.java).create()
        service = controller!!.get()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        editText = EditText(activity)
        val info = EditorInfo()
        val connection = editText.onCreateInputConnection(info)
        keyboard = service.onCreateInputView()
        // The ComposeView composes once it is attached to a window.
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(editText)
            addView(FrameLayout(activity).apply { addView(keyboard) })
        })
        InputMethodService::class.java
            .getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.java)
            .apply { isAccessible = true }
            .invoke(service, connection, info, false)
        service.onStartInputView(info, false)
        idle()
    }

    /** Destroying the service shuts Rime down; the stored settings outlive the test. */
    @After
    fun tearDown() {
        controller?.destroy()
        KeyboardSettingsManager.getInstance(RuntimeEnvironment.getApplication()).apply {
            keyboardHostMode = null
            uyghurLayoutTypePreference = UyghurLayoutType.LAYOUT_26
        }
    }

    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /**
     * Touches the composable showing [label] as text or content description, moving [jitter] px
     * sideways before lifting.
     */
    private fun tap(label: String, jitter: Float = 0f) {
        val root = (keyboard as ViewGroup).getChildAt(0) as RootForTest
        val node = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true ||
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true
        }
        assertNotNull("no key $label", node)
        val at = node!!.boundsInRoot.center
        val time = SystemClock.uptimeMillis()
        keyboard.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        idle()
        if (jitter != 0f) {
            val x = at.x + jitter
            keyboard.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x, at.y, 0))
            idle()
        }
        keyboard.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, at.x + jitter, at.y, 0))
        idle()
    }

    @Test
    fun composeKeyboardTypesOpensPanelsAndRenders() {
        startInput()
        assertTrue(keyboard is ComposeView)
        tap("Shift")
        tap("H")
        tap("i")
        assertEquals("Hi", editText.text.toString())
        // A tap on backspace that moves a little before lifting deletes one character.
        tap("Backspace", jitter = 2f)
        assertEquals("H", editText.text.toString())
        tap("i")
        // The space bar, at the microphone drawn in its middle.
        tap("Voice input")
        tap("Emojis / 表情")
        tap("😀")
        assertEquals("Hi 😀", editText.text.toString())

        service.keyboardState.hideEmojiKeyboard()
        idle()
        // The toolbar's Uyghur button, then the vowel key in its word-start hamza form.
        tap("Uyghur / 维语")
        tap("ئا")
        assertEquals("Hi 😀ئا", editText.text.toString())

        service.keyboardState.toggleUyghurLayoutSelector()
        service.renderKeyboardHost()
        idle()
        tap("32 ھەرپلىك")
        assertEquals(UyghurLayoutType.LAYOUT_32, service.keyboardState.uyghurLayoutType)

        val bitmap = Bitmap.createBitmap(keyboard.width, keyboard.height, Bitmap.Config.ARGB_8888)
        keyboard.draw(Canvas(bitmap))
        assertNotEquals(bitmap.getPixel(2, 2), bitmap.getPixel(bitmap.width / 2, bitmap.height - 20))
    }
}
