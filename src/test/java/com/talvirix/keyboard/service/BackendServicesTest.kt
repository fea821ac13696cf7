package com.talvirix.keyboard.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.talvirix.keyboard.auth.AuthManager
import com.talvirix.keyboard.ime.engine.CandidateSource
import com.talvirix.keyboard.network.api.ApiService
import com.talvirix.keyboard.network.request.LoginRequest
import com.talvirix.keyboard.network.request.SendCodeRequest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import stubs.backend.StubBackend

/**
 * The services against the running stand-in backend.
 * ApiClient (and ServiceLocator) are not in the build until KatipApplication is, so the ApiService
 * here is built the way ApiClient builds it: same JSON settings, bearer token from AuthManager.
 */
// A plain Application until KatipApplication is in the build.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class BackendServicesTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private val api: ApiService by lazy {
        val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
        Retrofit.Builder()
            .baseUrl(backend.baseUrl)
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                    .header("Authorization", "Bearer ${AuthManager.getToken(app) ?: ""}").build())
            }.build())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ApiService::class.java)
    }

    private suspend fun logIn(phone: String) {
        api.sendVerificationCode(SendCodeRequest(phone))
        AuthManager.saveToken(app, api.login(LoginRequest(phone, backend.lastSmsCode(phone)!!)).data!!.token)
    }

    @Test
    fun commonWordsAreCreatedListedFromPageZeroAndDeleted() = runBlocking {
        logIn("13800000001")
        val service = CommonWordService(api)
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
        val candidates = CloudHotWordService(api).getCandidatesByKeyword("nihao", "chinese")
        assertEquals(listOf("你好"), candidates.map { it.text })
        assertEquals(CandidateSource.IME_HOT_WORD, candidates.single().source)
    }

    @Test
    fun sensitiveWordsFromTheServerRefuseATranslation() = runBlocking {
        val service = SensitiveWordsService(api, app)
        service.validateForTranslation("今天天气很好")
        try {
            service.validateForTranslation("网上赌博")
            fail("a sensitive word passed")
        } catch (e: SensitiveWordsException) {
            assertEquals("翻译失败", e.message)
        }
    }

    companion object {
        private lateinit var backend: StubBackend

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = StubBackend().start()
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.shutdown()
    }
}
