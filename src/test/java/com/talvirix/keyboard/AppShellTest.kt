package com.talvirix.keyboard

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.jpush.android.api.JPushInterface
import com.talvirix.keyboard.invite.InviteCodeStore
import com.talvirix.keyboard.preference.AgreementPreference
import com.talvirix.keyboard.push.JPushHealthMonitor
import com.talvirix.keyboard.push.PushUnreadBadgeManager
import com.talvirix.keyboard.viewmodel.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's start as the launcher opens it: KatipApplication, MainActivity and its NavHost, against the stand-in backend. */
@Config(qualifiers = "w360dp-h780dp")
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<KatipApplication>()
    private fun text(id: Int) = app.getString(id)

    private val scenarios = mutableListOf<ActivityScenario<*>>()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    @After
    fun close() = scenarios.forEach { it.close() }

    /** LanguageManager lives for the process; each test starts in Chinese. */
    @Before
    fun chinese() {
        TestBackend.server
        LanguageManager.getInstance(app).updateLanguage(LanguageManager.LANGUAGE_CHINESE)
    }

    private fun enableKeyboard() {
        val ime = InputMethodInfo(app.packageName, "${app.packageName}.ime.KatipInputMethodService", "Katip", null)
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(ime))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, ime.id)
    }

    /** Past the splash screen's 3 s. */
    private fun launchPastSplash(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> {
        val scenario = launch(intent)
        compose.mainClock.advanceTimeBy(3_500)
        compose.waitForIdle()
        return scenario
    }

    @Test
    fun freshInstallGoesFromSplashToKeyboardSetup() {
        launch()
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText(text(R.string.keyboard_setup_title)).assertDoesNotExist()
        compose.mainClock.advanceTimeBy(3_500)
        compose.onNodeWithText(text(R.string.keyboard_setup_title)).assertExists()
    }

    @Test
    fun agreeingRecordsConsentAsksForNotificationsAndLandsOnMain() {
        enableKeyboard()
        launchPastSplash()
        compose.onNodeWithText(text(R.string.agreement_agree_btn)).performClick()
        compose.waitForIdle()
        assertTrue(AgreementPreference.hasAgreed(app))
        // Push waits for the notification permission, which is asked for right away.
        assertEquals(PermissionRequesterActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        compose.onNodeWithText(text(R.string.home)).assertExists()
    }

    @Test
    fun disagreeingFinishes() {
        enableKeyboard()
        val scenario = launchPastSplash()
        compose.onNodeWithText(text(R.string.agreement_disagree_btn)).performClick()
        compose.waitForIdle()
        scenario.onActivity { assertTrue(it.isFinishing) }
        assertTrue(!AgreementPreference.hasAgreed(app))
    }

    @Test
    fun switchingToUyghurRecreatesRightToLeftInUyghur() {
        enableKeyboard()
        val scenario = launchPastSplash()
        var before: MainActivity? = null
        scenario.onActivity { before = it }
        compose.onNodeWithText(text(R.string.agreement_lang_uyghur)).performClick()
        compose.waitForIdle()
        scenario.onActivity {
            assertNotSame(before, it)
            assertEquals(View.LAYOUT_DIRECTION_RTL, it.resources.configuration.layoutDirection)
        }
        compose.onNodeWithText("قوشۇلىمەن").assertExists()
    }

    @Test
    fun inviteLinkStoresItsCode() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/d/app?ref=K7Q2")))
        assertEquals("K7Q2", InviteCodeStore.get(app))
    }

    @Test
    fun pushReceiverMarksHealthAndANotificationClickOpensTranslate() {
        enableKeyboard()
        AgreementPreference.setAgreed(app, true)
        fun jpush(intent: Intent) {
            app.sendBroadcast(intent.setPackage(app.packageName))
            shadowOf(Looper.getMainLooper()).idle()
        }
        jpush(Intent(JPushInterface.ACTION_REGISTRATION_ID).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "1a0018970a0b1c2d3e4"))
        jpush(Intent(JPushInterface.ACTION_CONNECTION_CHANGE).putExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, true))
        jpush(Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).putExtra(JPushInterface.EXTRA_MSG_ID, "m1"))
        assertEquals(true, JPushHealthMonitor.state.value.connected)
        assertEquals(1, PushUnreadBadgeManager.currentUnreadCount())

        jpush(
            Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_MSG_ID, "m1")
                .putExtra(JPushInterface.EXTRA_EXTRA, """{"target":"translate"}""")
        )
        assertEquals("opened:m1", JPushHealthMonitor.state.value.lastEvent)
        val scenario = launchPastSplash(shadowOf(app).nextStartedActivity)
        scenario.onActivity { assertEquals(1, ViewModelProvider(it)[MainViewModel::class.java].selectedTab.value) }
        // Opening the app clears the badge.
        assertEquals(0, PushUnreadBadgeManager.currentUnreadCount())
    }
}
