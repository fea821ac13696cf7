package com.talvirix.keyboard.ime.engine.rime

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.talvirix.keyboard.ime.engine.ChineseSessionPanel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Chinese input as the engine calls it: RimeCandidateProvider over RimeBridge, the native rime_jni
 * library (Debian's librime) and the pinyin data under assets/rime/shared.
 */
// A plain Application until KatipApplication is in the build.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class RimeCandidateProviderTest {
    private val provider = RimeCandidateProvider(RimeBridge(ApplicationProvider.getApplicationContext()))

    @After
    fun shutDown() = provider.shutdown()

    private suspend fun type(pinyin: String, limit: Int = 10): ChineseSessionPanel =
        pinyin.map { provider.typeCharPanel(it.toString(), limit) }.last()

    @Test
    fun pinyinGivesCandidatesAPartialPickLeavesTheRestAndACommitBringsAssociations() = runBlocking {
        val panel = type("nihao")
        assertEquals("nihao", panel.rawInput)
        assertEquals("ni hao", panel.displayText)
        assertEquals("你好", panel.candidates.first().text)
        val whole = provider.selectPartialOrFull(0, "nihao", panel.candidates)!!
        assertEquals("你好", whole.committed)
        assertNull(whole.remaining)
        assertEquals(listOf("吗", "啊"), whole.associations.take(2).map { it.text })

        val long = type("nihaoshijie")
        val start = provider.selectPartialOrFull(
            long.candidates.indexOfFirst { it.text == "你好" },
            "nihaoshijie",
            long.candidates,
        )!!
        assertEquals(listOf("你好", "shijie", "nihao"), listOf(start.committed, start.remaining, start.promoteKey))
        assertEquals("世界", start.nextCandidates.first().text)
        // Rime commits the whole phrase once the rest is picked.
        val rest = provider.selectPartialOrFull(0, "shijie", start.nextCandidates)!!
        assertEquals("你好世界", rest.committed)
        assertNull(rest.remaining)
    }

    @Test
    fun moreCandidatesPageOnFromTheSessionAndBackspaceEditsThePinyin() = runBlocking {
        val firstPage = type("shi", limit = 5).candidates
        val nextPage = provider.loadMoreCandidates("shi", startIndex = 5, limit = 5)
        assertEquals(listOf(5, 6, 7, 8, 9), nextPage.map { it.nativeIndex })
        assertEquals(provider.getCandidates("shi", 10).map { it.text }, (firstPage + nextPage).map { it.text })
        // A candidate of a later page is picked by its absolute index.
        assertEquals(nextPage[1].text, provider.selectPartialOrFull(1, "shi", nextPage)!!.committed)

        type("nih")
        val edited = provider.backspacePanel(5)!!
        assertEquals("ni", edited.rawInput)
        assertEquals("你", edited.candidates.first().text)
    }
}
