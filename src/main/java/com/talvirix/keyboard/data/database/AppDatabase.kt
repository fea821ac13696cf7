/*
 * Declares the Room database over three entity tables and hands out one shared instance per
 * process. Callers go through getInstance, which builds the database on first use and caches it.
 * The DAO accessors on that instance are the entry points to each table.
 */
package com.talvirix.keyboard.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.talvirix.keyboard.data.database.dao.ClipboardDao
import com.talvirix.keyboard.data.database.dao.RecentEmojiDao
import com.talvirix.keyboard.data.database.dao.UserPhraseDao
import com.talvirix.keyboard.data.database.entity.ClipboardItemEntity
import com.talvirix.keyboard.data.database.entity.RecentEmojiEntity
import com.talvirix.keyboard.data.database.entity.UserPhraseEntity

/**
 * Local Room database.
 *
 * - RecentEmojiEntity  — recently used emoji
 * - ClipboardItemEntity — clipboard copy history
 * - UserPhraseEntity — user phrases, indexed by keyword
 *
 * Access via [getInstance] singleton.
 */
@Database(
    entities = [
        RecentEmojiEntity::class,
        ClipboardItemEntity::class,
        UserPhraseEntity::class
    ],
    version = 6,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun recentEmojiDao(): RecentEmojiDao
    abstract fun clipboardDao(): ClipboardDao
    abstract fun userPhraseDao(): UserPhraseDao

    companion object {
        private const val DATABASE_NAME = "katip_database"

        /**
         * Volatile makes a value written by one thread visible to the unlocked read in getInstance
         * on other threads.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * This is double-checked locking. The unlocked read skips synchronizing once the instance
         * exists. The second check inside the lock stops two threads that both saw null from each
         * building a database.
         */
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }

        /**
         * The application context is used so the cached singleton never holds on to a
         * shorter-lived context passed by the caller.
         */
        private fun buildDatabase(context: Context): AppDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                DATABASE_NAME
            )
                // Tables are dropped and recreated when no migration path exists
                .fallbackToDestructiveMigration()
                .build()
    }
}
