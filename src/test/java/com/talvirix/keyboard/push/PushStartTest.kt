package com.talvirix.keyboard.push

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cn.jpush.android.api.JPushInterface
import com.talvirix.keyboard.preference.AgreementPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** JPushInitializer as the app drives it: nothing before consent, start after, stop without notifications. */
@RunWith(RobolectricTestRunner::class)
class PushStartTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun pushStartsOnlyAfterConsentAndStopsWhenNotificationsAreOff() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        JPushInitializer.syncPrivacyConsentState(app)
        JPushInitializer.syncPushServiceState(app)
        assertEquals("", JPushInterface.getRegistrationID(app))

        AgreementPreference.setAgreed(app, true)
        JPushInitializer.syncPrivacyConsentState(app)
        JPushInitializer.syncPushServiceState(app)
        val state = JPushHealthMonitor.state.value
        assertTrue(state.configured && state.initialized)
        assertEquals(state.registrationId, JPushInitializer.getRegistrationId(app))

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        JPushInitializer.syncPushServiceState(app)
        assertTrue(JPushInterface.isPushStopped(app))
    }
}
