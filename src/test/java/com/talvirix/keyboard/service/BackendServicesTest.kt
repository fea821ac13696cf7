package com.talvirix.keyboard.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.talvirix.keyboard.TestBackend
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.ime.engine.CandidateSource
import com.talvirix.keyboard.network.request.LoginRequest
import com.talvirix.keyboard.network.request.SendCodeRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The services as ServiceLocator joins them, against the running stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class BackendServicesTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val api get() = ServiceLocator.apiService

    private suspend fun logIn(phone: String) {
        api.sendVerificationCode(SendCodeRequest(phone))
        AuthManager.saveToken(app, api.login(LoginRequest(phone, backend.lastSmsCode(phone)!!)).data!!.token)
    }

    @Test
    fun commonWordsAreCreatedListedFromPageZeroAndDeleted() = runBlocking {
        logIn("13800000001")
        val service = ServiceLocator.commonWordService
        val home = service.createUserWord("我的家庭住址", "dizhi").getOrThrow()
        service.createUserWord("我的邮箱", "youxiang").getOrThrow()

        val page = service.getUserWordList(0, 10).getOrThrow()
        assertEquals(listOf("我的邮箱", "我的家庭住址"), page.list.map { it.word })
        assertEquals(2, page.total)

        service.deleteUserWord(home.id).getOrThrow()
        assertEquals(listOf("我的邮箱"), service.getUserWordList(0, 10).getOrThrow().list.map { it.word })
        assertTrue(service.getUserWordById(home.id).isFailure)
    }

    @Test
    fun hotWordsKeepOnlyTheExactKeyword() = runBlocking {
        // The server matches "nihao" by prefix (你好, 你好吗); the candidate bar wants the exact keyword.
        val candidates = ServiceLocator.run { initCloudHotWordService(); cloudHotWordService }.getCandidatesByKeyword("nihao", "chinese")
        assertEquals(listOf("你好"), candidates.map { it.text })
        assertEquals(CandidateSource.IME_HOT_WORD, candidates.single().source)
    }

    companion object {
        private val backend = TestBackend.server
    }
}
