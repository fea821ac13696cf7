package com.talvirix.keyboard.overlay

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerImpl
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.talvirix.keyboard.R
import com.talvirix.keyboard.TestBackend
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.network.request.LoginRequest
import com.talvirix.keyboard.network.request.SendCodeRequest
import com.talvirix.keyboard.preference.OverlayTranslatePreference
import com.talvirix.keyboard.service.ServiceLocator
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource

/**
 * The floating ball as the system runs it: the service is switched on in accessibility settings,
 * its ball is dropped on another app's window (an accessibility node tree), and the translation
 * comes from the stand-in backend.
 */
@RunWith(RobolectricTestRunner::class)
class FloatingTranslateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val backend = TestBackend.server
    private lateinit var service: FloatingTranslateAccessibilityService

    /** Another app's window: a full screen with one Chinese label at (20,300)-(300,340). */
    private fun readerWindow() = AccessibilityNodeInfo.obtain().apply {
        packageName = "com.example.reader"
        setBoundsInScreen(Rect(0, 0, 320, 470))
        isVisibleToUser = true
        shadowOf(this).addChild(AccessibilityNodeInfo.obtain().apply {
            packageName = "com.example.reader"
            text = "你好朋友"
            setBoundsInScreen(Rect(20, 300, 300, 340))
            isVisibleToUser = true
        })
    }

    /** What the system does when the user turns the service on: the settings page's switch sees it too. */
    private fun enableService() {
        ShadowSettings.setCanDrawOverlays(true)
        OverlayTranslatePreference.setEnabled(app, true)
        val declared = app.packageManager.queryIntentServices(Intent(AccessibilityService.SERVICE_INTERFACE), 0)
            .single { it.serviceInfo.packageName == app.packageName }.serviceInfo
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(declared.packageName, declared.name).flattenToString(),
        )
        assertTrue(OverlayPermissionHelper.isAccessibilityEnabled(app, FloatingTranslateAccessibilityService::class.java))
        service = Robolectric.setupService(FloatingTranslateAccessibilityService::class.java)
        FloatingTranslateAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        shadowOf(service).setRootInActiveWindow(readerWindow())
        idle()
    }

    @After
    fun destroy() {
        if (::service.isInitialized) service.onDestroy()
    }

    private fun logIn(phone: String) = runBlocking {
        val api = ServiceLocator.apiService
        api.sendVerificationCode(SendCodeRequest(phone))
        AuthManager.saveToken(app, api.login(LoginRequest(phone, backend.lastSmsCode(phone)!!)).data!!.token)
    }

    /** Runs the main looper a little past now, so the windows' first frames (attach, compose) happen. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) { idle(); condition() }

    private fun overlayWindows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java) as WindowManagerImpl).views

    private fun touch(view: View, action: Int, x: Int, y: Int) {
        val now = SystemClock.uptimeMillis()
        MotionEvent.obtain(now, now, action, x.toFloat(), y.toFloat(), 0).also { view.dispatchTouchEvent(it) }.recycle()
    }

    /** Drags the ball from where it sits and lets go at (x, y); without a point, taps it. */
    private fun dragBall(to: Pair<Int, Int>? = null) {
        val ball = overlayWindows().first()
        val params = ball.layoutParams as WindowManager.LayoutParams
        val (cx, cy) = params.x + params.width / 2 to params.y + params.height / 2
        touch(ball, MotionEvent.ACTION_DOWN, cx, cy)
        if (to != null) {
            touch(ball, MotionEvent.ACTION_MOVE, (cx + to.first) / 2, (cy + to.second) / 2)
            touch(ball, MotionEvent.ACTION_MOVE, to.first, to.second)
        }
        touch(ball, MotionEvent.ACTION_UP, to?.first ?: cx, to?.second ?: cy)
        idle()
    }

    /**
     * The overlay windows' semantics, read straight from their compose roots: the compose test rule
     * only finds roots whose lifecycle is RESUMED, and the service's goes no further than STARTED.
     */
    private fun nodes(): List<SemanticsNode> = overlayWindows().flatMap { window ->
        val root = ((window as ViewGroup).getChildAt(0) as RootForTest).semanticsOwner.unmergedRootSemanticsNode
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
    }

    private fun hasText(text: String) = nodes().any { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }

    private fun clickDescribed(description: String, index: Int = 0) {
        nodes().filter { node -> node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(description) }
            .map { node -> generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config } }
            .distinct()[index].config[SemanticsActions.OnClick].action!!()
        idle()
    }

    @Test
    fun droppedOnChineseTextThePopupShowsTheTranslationAndSpeaksIt() {
        logIn("13900000901")
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        enableService()
        assertEquals(1, overlayWindows().size)

        dragBall(to = 100 to 320)
        waitFor { hasText("ياخشىمۇسىز دوست") }
        assertTrue(hasText("你好朋友"))

        // The second speak button is the translation's.
        clickDescribed(app.getString(R.string.overlay_action_speak), index = 1)
        waitFor { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        // The player plays the audio file the stand-in's espeak-ng made for this record.
        val source = players.single { it.state == ShadowMediaPlayer.State.STARTED }.dataSource
        val url = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
        assertTrue(url, url.startsWith("${backend.baseUrl}files/tts/"))
    }

    @Test
    fun loggedOutADropOnTextOpensTheAppForLoginButADropOnEmptySpaceDoesNothing() {
        enableService()
        // Empty space: no popup and no login prompt.
        dragBall(to = 100 to 100)
        assertEquals(1, overlayWindows().size)
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(service).setRootInActiveWindow(readerWindow())
        dragBall(to = 100 to 320)
        assertEquals(app.getString(R.string.login_required_translate_voice), ShadowToast.getTextOfLatestToast())
        val launch = shadowOf(app).nextStartedActivity
        assertEquals("${app.packageName}.MainActivity", launch.component!!.className)
        assertTrue(launch.getBooleanExtra("OPEN_FOR_LOGIN", false))
        assertEquals(1, overlayWindows().size)
    }

    @Test
    fun theQuickMenuTranslateItemOpensTheAppOnTheTranslateTab() {
        enableService()
        dragBall()
        assertEquals(2, overlayWindows().size)
        clickDescribed(app.getString(R.string.translate))
        waitFor { overlayWindows().size == 1 }
        val launch = shadowOf(app).nextStartedActivity
        assertEquals("${app.packageName}.MainActivity", launch.component!!.className)
        assertTrue(launch.getBooleanExtra("OPEN_TRANSLATE", false))
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
