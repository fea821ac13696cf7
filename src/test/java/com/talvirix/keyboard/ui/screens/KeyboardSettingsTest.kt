package com.talvirix.keyboard.ui.screens

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.os.VibratorManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.talvirix.keyboard.KeyboardSettingsManager
import com.talvirix.keyboard.ime.KatipInputMethodService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A feedback switch turned on in keyboard settings is stored and the keyboard service acts on it.
 * Key vibration stands for the feedback switches here: the key sound's SoundPool loads its effect
 * from a file descriptor, which Robolectric's SoundPool does not load, so a click cannot be heard.
 */
@RunWith(RobolectricTestRunner::class)
class KeyboardSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun keyVibrationSwitchedOnIsStoredAndTheKeyboardVibratesOnAKeyPress() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            KeyboardSettingsScreen(rememberNavController())
        }
        // Rows in order: floating translate, notifications, pinyin, key sound, key vibration, ...
        compose.onAllNodes(isToggleable())[4].performScrollTo().performClick()
        compose.waitForIdle()
        // The store is process-wide (its preferences belong to the first application of the run).
        assertTrue(KeyboardSettingsManager.getInstance(app).keyVibrationEnabled)

        val service = Robolectric.buildService(KatipInputMethodService::class.java).create().get()
        try {
            val keyboard = service.onCreateInputView()
            service.onStartInputView(EditorInfo(), false)
            keyboard.measure(
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST)
            )
            keyboard.layout(0, 0, 1080, keyboard.measuredHeight)
            val shift = find(keyboard) { it.contentDescription == "SHIFT" }!!
            val time = SystemClock.uptimeMillis()
            shift.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 2f, 2f, 0))
            shift.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 2f, 2f, 0))
            shadowOf(Looper.getMainLooper()).idle()
            val vibrator = app.getSystemService(VibratorManager::class.java).defaultVibrator
            assertEquals(15L, shadowOf(vibrator).milliseconds)
        } finally {
            service.onDestroy()
        }
    }

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        }
        return null
    }
}
