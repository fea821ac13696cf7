package com.talvirix.keyboard.ui.screens

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.R
import com.talvirix.keyboard.TestBackend
import com.talvirix.keyboard.service.DownloadState
import com.talvirix.keyboard.service.ServiceLocator
import com.talvirix.keyboard.ui.theme.KatipTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The About screen's update flow against the stand-in backend: check, dialog, download, install, bad md5. */
@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<KatipApplication>()

    private fun waitForText(id: Int) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(app.getString(id)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun checksForAnUpdateDownloadsItAndHandsItToTheInstaller() {
        val backend = TestBackend.server
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { KatipTheme { AboutScreen(rememberNavController()) } } }
            compose.onNodeWithText(app.getString(R.string.check_update)).performClick()
            waitForText(R.string.update_now)
            compose.onNodeWithText("v${backend.latestVersion}", substring = true).assertExists()
            compose.onNodeWithText(app.getString(R.string.update_now)).performClick()
            waitForText(R.string.update_install_now)
            compose.onNodeWithText(app.getString(R.string.update_install_now)).performClick()
            val install = shadowOf(app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
            // A package that does not match its md5 is deleted and the dialog offers a retry.
            val apk = (ServiceLocator.apkDownloadManager.downloadState.value as DownloadState.Completed).file
            val info = runBlocking { ServiceLocator.appUpdateService.checkUpdate(true).getOrThrow()!! }
            runBlocking { ServiceLocator.apkDownloadManager.download(info.downloadUrl, info.latestVersion, "0".repeat(32)) }
            waitForText(R.string.update_retry)
            compose.onNodeWithText("安装包校验失败").assertExists()
            assertTrue(!apk.exists())
            // "Later" closes the dialog and resets the shared download manager.
            compose.onNodeWithText(app.getString(R.string.update_later)).performClick()
            compose.onNodeWithText(app.getString(R.string.update_retry)).assertDoesNotExist()
        }
    }
}
