package com.talvirix.keyboard.service

import com.talvirix.keyboard.TestBackend
import com.talvirix.keyboard.ime.engine.CandidateSource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The services as ServiceLocator joins them, against the running stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class BackendServicesTest {
    init {
        // The hot-word service builds ApiClient, which reads its base URL once.
        TestBackend.server
    }

    @Test
    fun hotWordsKeepOnlyTheExactKeyword() = runBlocking {
        // The server matches "nihao" by prefix (你好, 你好吗); the candidate bar wants the exact keyword.
        val candidates = ServiceLocator.run { initCloudHotWordService(); cloudHotWordService }.getCandidatesByKeyword("nihao", "chinese")
        assertEquals(listOf("你好"), candidates.map { it.text })
        assertEquals(CandidateSource.IME_HOT_WORD, candidates.single().source)
    }
}
