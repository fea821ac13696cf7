package com.talvirix.keyboard.ui.screens

import android.Manifest
import android.content.ClipboardManager
import android.os.Environment
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.TestBackend
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.navigation.Screen
import com.talvirix.keyboard.network.model.TranslationRecord
import com.talvirix.keyboard.service.ServiceLocator
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** The Translate tab and the favorites screen, driven as a user would, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class TranslateScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = KatipApplication.application
    private val backend get() = TestBackend.server

    @Before
    fun logIn() {
        val phone = "1370000%04d".format(phoneCounter++)
        backend // started before ApiClient reads its base URL
        runBlocking {
            ServiceLocator.authService.sendVerificationCode(phone).getOrThrow()
            ServiceLocator.authService.login(phone, backend.lastSmsCode(phone)!!).getOrThrow()
        }
    }

    /** The Translate tab inside a NavHost with the routes it opens. */
    private fun showTranslateTab() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val navController = rememberNavController()
            NavHost(navController, startDestination = "main") {
                composable("main") { TranslateScreen(navController) }
                composable(Screen.TranslateHistory.route) { TranslateHistoryScreen(navController) }
                composable(Screen.OCRCamera.route) { Text("camera") }
            }
        }
    }

    /** ViewModels resume on the main looper, which Robolectric runs only when asked. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun latestToast(): String? = ShadowToast.getLatestToast()
        ?.let { ((it.view as ViewGroup).getChildAt(0) as TextView).text.toString() }

    private fun history(): List<TranslationRecord> =
        runBlocking { ServiceLocator.translationService.getTranslationList(1, 50).getOrThrow().list }

    private fun translate(text: String) {
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextReplacement(text)
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performImeAction()
    }

    @Test
    fun typedTextIsTranslatedEachWayAndEmptyOrSensitiveInputSendsNothing() {
        showTranslateTab()
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performImeAction()
        waitFor { latestToast() == "请输入要翻译的文字" }

        translate("你好朋友")
        waitFor { shown("ياخشىمۇسىز دوست") }
        translate("رەھمەت دوست")
        waitFor { shown("谢谢朋友") }
        assertEquals(listOf("uy" to "zh", "zh" to "uy"), history().map { it.originalLang to it.targetLang })

        translate("网上赌博")
        waitFor { latestToast() == "翻译失败" }
        assertEquals(2, history().size)
    }

    @Test
    fun aShortOrSlidUpPressIsDroppedAndAHeldOneRecordsAndTranslates() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        showTranslateTab()
        val zhButton = compose.onNodeWithText("按住说中文")
        zhButton.performTouchInput { down(center) }
        zhButton.performTouchInput { up() }
        waitFor { latestToast() == "说话时间太短" }
        assertTrue(history().isEmpty())
        // Sliding more than 200 px up before letting go cancels the take.
        zhButton.performTouchInput { down(center); moveBy(Offset(0f, -300f)); up() }
        waitFor { latestToast() == "已取消录音" }

        zhButton.performTouchInput { down(center) }
        // The microphone, played here: the recording file fills with 1.2 s of 16 kHz PCM.
        val file = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.listFiles()!!.single { it.name.startsWith("recording_") }
        file.writeBytes(wav(seconds = 1.2))
        Thread.sleep(1100)
        zhButton.performTouchInput { up() }
        waitFor { history().isNotEmpty() }
        assertEquals("录音 1.2 秒，38444 字节", history().single().word)
    }

    @Test
    fun aFavoriteShowsOnTheFavoritesScreenAndIsUnfavoritedThere() {
        runBlocking { ServiceLocator.translationService.translationCreate("zh", "uy", "学校").getOrThrow() }
        showTranslateTab()
        waitFor { shown("مەكتەپ") }
        compose.onNodeWithContentDescription("收藏").performClick()
        waitFor { history().single().isFavorited == 2 }

        compose.onNodeWithContentDescription("历史记录").performClick()
        waitFor { shown("مەكتەپ") }
        compose.onNodeWithContentDescription("收藏").performClick()
        waitFor { shown("暂无收藏记录") }
        assertEquals(1, history().single().isFavorited)
    }

    @Test
    fun deleteAsksFirstThenRemovesTheRecord() {
        runBlocking { ServiceLocator.translationService.translationCreate("zh", "uy", "老师").getOrThrow() }
        showTranslateTab()
        waitFor { shown("ئوقۇتقۇچى") }
        compose.onNodeWithContentDescription("删除").performClick()
        compose.onNodeWithText("确定").performClick()
        waitFor { !shown("ئوقۇتقۇچى") }
        assertTrue(history().isEmpty())
    }

    @Test
    fun aSideIsSpokenThroughTheStandInTtsAndCopied() {
        runBlocking { ServiceLocator.translationService.translationCreate("zh", "uy", "朋友").getOrThrow() }
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        // Robolectric's player takes any source; what it is handed is the stand-in's espeak-ng WAV URL.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        showTranslateTab()
        waitFor { shown("دوست") }
        compose.onAllNodesWithContentDescription("语音播放")[1].performClick()
        waitFor { player!!.state == ShadowMediaPlayer.State.STARTED || player!!.state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED }

        compose.onAllNodesWithContentDescription("复制")[0].performClick()
        assertEquals("朋友", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun scrollingDownLoadsTheNextPage() {
        runBlocking { repeat(12) { ServiceLocator.translationService.translationCreate("zh", "uy", "书 $it").getOrThrow() } }
        showTranslateTab()
        waitFor { shown("书 11") }
        assertTrue(!shown("书 0"))
        // The row three from the end asks for the next page as it comes into view.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(7)
        waitFor { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(11) }.isSuccess }
        waitFor { shown("书 0") }
    }

    /** A PCM WAV header and silence, the form the stand-in's speech recognition measures. */
    private fun wav(seconds: Double): ByteArray {
        val data = (16000 * 2 * seconds).toInt()
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(16000); putInt(32000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
        }.array()
    }

    companion object {
        private var phoneCounter = 0
    }
}
