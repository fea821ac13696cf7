package com.talvirix.keyboard

import android.app.Application
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The UI language as LanguageManager applies it to a context: Uyghur gives right-to-left Uyghur text. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @Test
    fun uyghurGivesRightToLeftUyghurTextAndChineseGivesItBack() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val languageManager = LanguageManager.getInstance(app)

        languageManager.switchToUyghur()
        val uyghur = languageManager.applyLanguage(app)
        assertTrue(languageManager.isUyghur && languageManager.isUyghur())
        assertEquals(View.LAYOUT_DIRECTION_RTL, uyghur.resources.configuration.layoutDirection)
        assertEquals("باش بەت", uyghur.getString(R.string.home))

        languageManager.switchToChinese()
        val chinese = languageManager.applyLanguage(app)
        assertEquals(View.LAYOUT_DIRECTION_LTR, chinese.resources.configuration.layoutDirection)
        assertEquals("首页", chinese.getString(R.string.home))
    }
}
