package com.talvirix.keyboard.viewmodel

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.talvirix.keyboard.KatipApplication
import com.talvirix.keyboard.TestBackend
import com.talvirix.keyboard.service.DownloadState
import com.talvirix.keyboard.service.ServiceLocator
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The ViewModels and services as ServiceLocator joins them, against the running stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AppBackendTest {
    private val app get() = KatipApplication.application

    /** viewModelScope runs on the main looper, which Robolectric only runs when asked. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Signed in as SMS login leaves it (the login itself is LoginTest's). */
    @Before
    fun logIn() = runBlocking {
        val phone = "1390000%04d".format(phoneCounter++)
        ServiceLocator.authService.sendVerificationCode(phone)
        ServiceLocator.authService.login(phone, backend.lastSmsCode(phone)!!).getOrThrow()
        Unit
    }

    @Test
    fun translatesTextAndRefusesASensitiveWord() {
        val vm = TranslateViewModel()
        vm.translate("zh", "uy", "你好朋友")
        waitFor { vm.translationHistory.value.isNotEmpty() }
        assertEquals("ياخشىمۇسىز دوست", vm.translationHistory.value.single().resultWord)

        vm.translate("zh", "uy", "网上赌博")
        waitFor { ShadowToast.getLatestToast() != null }
        val toastText = (ShadowToast.getLatestToast().view as ViewGroup).getChildAt(0) as TextView
        assertEquals("翻译失败", toastText.text.toString())
        assertEquals(1, vm.translationHistory.value.size)
    }

    @Test
    fun historyPagesThenAFavoriteIsToggledAndARecordDeleted() {
        runBlocking { repeat(12) { ServiceLocator.translationService.translationCreate("zh", "uy", "谢谢 $it").getOrThrow() } }
        val vm = TranslateViewModel()
        vm.loadTranslationHistory()
        waitFor { vm.translationHistory.value.size == 10 }
        vm.loadMoreHistory()
        waitFor { vm.translationHistory.value.size == 12 }
        assertEquals("谢谢 11", vm.translationHistory.value.first().word)
        assertEquals(false, vm.hasMoreItems.value)

        val id = vm.translationHistory.value[3].id
        vm.toggleFavorite(id)
        waitFor { vm.favoritedHistory.value.map { it.id } == listOf(id) }
        assertEquals(2, vm.translationHistory.value[3].isFavorited)

        vm.deleteTranslation(id)
        waitFor { vm.translationHistory.value.size == 11 }
        assertTrue(vm.favoritedHistory.value.isEmpty())
    }

    @Test
    fun ttsGivesAPlayableWavUrl() = runBlocking {
        val url = ServiceLocator.ttsService.ttsGetAudioWav("你好", 7).getOrThrow().url
        val wav = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals("WAVE", String(wav, 8, 4))
        assertTrue(wav.size > 1000)
    }

    @Test
    fun updateCheckThenDownloadMatchesTheMd5AndABadMd5Fails() {
        val vm = MainViewModel()
        vm.checkUpdate(force = true)
        waitFor { vm.updateInfo.value != null }
        val info = vm.updateInfo.value!!
        assertEquals(backend.latestVersion, info.latestVersion)

        vm.startDownload()
        waitFor { vm.downloadState.value is DownloadState.Completed }
        val file = (vm.downloadState.value as DownloadState.Completed).file
        assertEquals(info.md5, MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) })

        runBlocking { ServiceLocator.apkDownloadManager.download(info.downloadUrl, info.latestVersion, "0".repeat(32)) }
        assertTrue(vm.downloadState.value is DownloadState.Failed)
        assertTrue(!file.exists())
    }

    companion object {
        private val backend = TestBackend.server
        private var phoneCounter = 1
    }
}
