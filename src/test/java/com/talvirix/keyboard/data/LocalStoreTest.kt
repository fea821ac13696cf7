package com.talvirix.keyboard.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.talvirix.keyboard.data.database.AppDatabase
import com.talvirix.keyboard.data.repository.ClipboardRepository
import com.talvirix.keyboard.data.repository.EmojiRepository
import com.talvirix.keyboard.data.repository.UserPhraseRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Room database as the app opens it (AppDatabase.getInstance), through the repositories. */
@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private lateinit var db: AppDatabase

    @Before
    fun openDatabase() {
        db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext<Application>())
        Thread { db.clearAllTables() }.apply { start(); join() }
    }

    @Test
    fun clipboardKeepsTheNewestTenNewestFirstAndMovesARepeatToTheFront() = runBlocking {
        val repository = ClipboardRepository(db.clipboardDao())
        for (i in 1..12) {
            repository.addClipboardItem("clip $i")
            Thread.sleep(2)
        }
        repository.addClipboardItem("   ")
        repository.addClipboardItem("clip 5")
        val texts = repository.getClipboardItems().map { it.text }
        assertEquals(listOf("clip 5") + (12 downTo 6).map { "clip $it" } + listOf("clip 4", "clip 3"), texts)
    }

    @Test
    fun userPhrasesAreFoundByNormalizedKeywordThenUpdatedAndDeleted() = runBlocking {
        val repository = UserPhraseRepository(db.userPhraseDao())
        val id = repository.create("我的地址", " Di'Zhi ")
        assertEquals(listOf("我的地址"), repository.getByKeywordExact("dizhi").map { it.word })

        repository.update(id, "新地址", "xdz")
        assertEquals(emptyList<String>(), repository.getByKeywordExact("dizhi").map { it.word })
        assertEquals("新地址", repository.getByKeywordExact("xdz").single().word)
        assertEquals(1, repository.getCount())

        repository.delete(id)
        assertNull(repository.getById(id))
    }

    @Test
    fun recentEmojisKeepOrderAndLimit() = runBlocking {
        val repository = EmojiRepository(db.recentEmojiDao())
        for (i in 0 until 32) {
            repository.addRecentEmoji("e$i")
            Thread.sleep(2)
        }
        repository.addRecentEmoji("e5")
        val recent = repository.getRecentEmojis()
        assertEquals(EmojiRepository.MAX_RECENT_EMOJIS, recent.size)
        assertEquals(listOf("e5", "e31", "e30"), recent.take(3))
        assertEquals(1, recent.count { it == "e5" })
    }
}
