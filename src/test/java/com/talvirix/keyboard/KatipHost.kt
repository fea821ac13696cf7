package com.talvirix.keyboard

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerImpl
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.talvirix.keyboard.ime.KatipInputMethodService
import com.talvirix.keyboard.overlay.FloatingTranslateAccessibilityService
import com.talvirix.keyboard.preference.OverlayTranslatePreference
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The README's start command, not a test (surefire's default names leave it out; run it with
 * -Dtest=KatipHost#launch). Robolectric plays the phone: it starts the application the manifest names and
 * launches the manifest's launcher activity against the stand-in backend, taps nothing, and writes
 * what the screen shows each second to target/screens/ as PNG (native graphics). The system's two
 * other starts have their own: [keyboard] (-Dtest=KatipHost#keyboard) and [floatingBall]
 * (-Dtest=KatipHost#floatingBall).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class KatipHost {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun write(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(File("target/screens").apply { mkdirs() }, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
    }

    @Test
    fun launch() {
        TestBackend.server
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        // The splash screen waits 3 s before the app moves on by itself. Coroutine delays run on
        // the real clock and frames on Robolectric's, so both move on a second each step.
        for (second in 1..5) {
            Thread.sleep(1_000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            write(activity.window.decorView, "screen-${second}s.png")
        }
    }

    /** The system binds the chosen input method to a focused text field and starts its input view. */
    @Test
    fun keyboard() {
        TestBackend.server
        val service = Robolectric.buildService(KatipInputMethodService::class.java).create().get()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val editText = EditText(activity).also { activity.setContentView(it) }
        val info = EditorInfo()
        val keyboard = service.onCreateInputView()
        InputMethodService::class.java
            .getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.java)
            .apply { isAccessible = true }
            .invoke(service, editText.onCreateInputConnection(info), info, false)
        service.onStartInputView(info, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The input view is not in a window here: it is laid out at the screen's width.
        val width = activity.window.decorView.width
        keyboard.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        keyboard.layout(0, 0, width, keyboard.measuredHeight)
        write(keyboard, "keyboard.png")
    }

    /** The user allows overlays and turns the service on in accessibility settings; the ball shows. */
    @Test
    fun floatingBall() {
        TestBackend.server
        ShadowSettings.setCanDrawOverlays(true)
        OverlayTranslatePreference.setEnabled(app, true)
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, FloatingTranslateAccessibilityService::class.java).flattenToString(),
        )
        val service = Robolectric.setupService(FloatingTranslateAccessibilityService::class.java)
        FloatingTranslateAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java) as WindowManagerImpl)
        write(windows.views.first(), "floating-ball.png")
    }
}
