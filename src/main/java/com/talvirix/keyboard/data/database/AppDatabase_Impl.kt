/*
 * Implements AppDatabase's schema handling and DAO access for Room. createOpenDelegate supplies
 * the SQL that creates or drops the three tables. On open, it checks that each existing table
 * matches the expected columns and indices; a mismatch returns a failed result naming the table
 * with its expected and found layouts. createInvalidationTracker registers the same three table
 * names for change tracking, and clearAllTables empties them. DAO implementations are built
 * lazily, once per database instance, and every later accessor call reuses them.
 */
package com.talvirix.keyboard.data.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.talvirix.keyboard.data.database.dao.ClipboardDao
import com.talvirix.keyboard.data.database.dao.ClipboardDao_Impl
import com.talvirix.keyboard.data.database.dao.RecentEmojiDao
import com.talvirix.keyboard.data.database.dao.RecentEmojiDao_Impl
import com.talvirix.keyboard.data.database.dao.UserPhraseDao
import com.talvirix.keyboard.data.database.dao.UserPhraseDao_Impl
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * The default lazy mode is synchronized, so concurrent first calls still construct a single DAO
   * bound to this database.
   */
  private val _recentEmojiDao: Lazy<RecentEmojiDao> = lazy {
      RecentEmojiDao_Impl(this)
  }

  private val _clipboardDao: Lazy<ClipboardDao> = lazy {
      ClipboardDao_Impl(this)
  }

  private val _userPhraseDao: Lazy<UserPhraseDao> = lazy {
      UserPhraseDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version matches the one declared on AppDatabase. The first string is the same value that
    // createAllTables writes into room_master_table.identity_hash.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6, "e52d7d3c7f90dda319a7020e00317a77", "232ffbe884c7b7bfa443981dc26ed06d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The emoji text itself is the primary key, so each emoji has at most one row with a
        // single usedAt value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recent_emojis` (`emoji` TEXT NOT NULL, `usedAt` INTEGER NOT NULL, PRIMARY KEY(`emoji`))")
        // With AUTOINCREMENT, SQLite never reuses the id of a deleted clipboard row for a new one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clipboard_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `text` TEXT NOT NULL, `copiedAt` INTEGER NOT NULL)")
        // serverId is the only nullable column across all three tables; keyword gets its own index
        // on the next statement.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_phrases` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER, `word` TEXT NOT NULL, `keyword` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_user_phrases_keyword` ON `user_phrases` (`keyword`)")
        // INSERT OR REPLACE with the fixed id keeps exactly one identity row, even if this runs
        // again on an existing file.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e52d7d3c7f90dda319a7020e00317a77')")
      }

      // Only the three entity tables are dropped, and room_master_table stays. During destructive
      // migration Room calls this before createAllTables, which then rewrites the identity row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `recent_emojis`")
        connection.execSQL("DROP TABLE IF EXISTS `clipboard_items`")
        connection.execSQL("DROP TABLE IF EXISTS `user_phrases`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up invalidation tracking on each opened connection, so observers of these tables are
      // notified of writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // No FTS tables exist here (the shadow-table map is empty), so none of these three tables
      // has sync triggers to remove.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Tables are checked in a fixed order, and the first mismatch returns at once, so a report
      // names only one table. In each Column, the boolean is notNull and the integer is the
      // primary-key position. For example, id is (true, 1), while serverId is (false, 0) because
      // it is nullable and not a key.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRecentEmojis: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecentEmojis.put("emoji", TableInfo.Column("emoji", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentEmojis.put("usedAt", TableInfo.Column("usedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecentEmojis: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecentEmojis: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecentEmojis: TableInfo = TableInfo("recent_emojis", _columnsRecentEmojis, _foreignKeysRecentEmojis, _indicesRecentEmojis)
        val _existingRecentEmojis: TableInfo = read(connection, "recent_emojis")
        // TableInfo equality covers columns, foreign keys and indices. An install whose
        // recent_emojis lacked usedAt would fail here, and the message prints the Expected layout
        // followed by the Found one.
        if (!_infoRecentEmojis.equals(_existingRecentEmojis)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recent_emojis(com.talvirix.keyboard.data.database.entity.RecentEmojiEntity).
              | Expected:
              |""".trimMargin() + _infoRecentEmojis + """
              |
              | Found:
              |""".trimMargin() + _existingRecentEmojis)
        }
        val _columnsClipboardItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClipboardItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardItems.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardItems.put("copiedAt", TableInfo.Column("copiedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClipboardItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClipboardItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClipboardItems: TableInfo = TableInfo("clipboard_items", _columnsClipboardItems, _foreignKeysClipboardItems, _indicesClipboardItems)
        val _existingClipboardItems: TableInfo = read(connection, "clipboard_items")
        if (!_infoClipboardItems.equals(_existingClipboardItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |clipboard_items(com.talvirix.keyboard.data.database.entity.ClipboardItemEntity).
              | Expected:
              |""".trimMargin() + _infoClipboardItems + """
              |
              | Found:
              |""".trimMargin() + _existingClipboardItems)
        }
        val _columnsUserPhrases: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUserPhrases.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPhrases.put("serverId", TableInfo.Column("serverId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPhrases.put("word", TableInfo.Column("word", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPhrases.put("keyword", TableInfo.Column("keyword", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPhrases.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPhrases.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserPhrases: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserPhrases: MutableSet<TableInfo.Index> = mutableSetOf()
        // This non-unique ascending index on keyword must match the CREATE INDEX in
        // createAllTables, or user_phrases validation fails.
        _indicesUserPhrases.add(TableInfo.Index("index_user_phrases_keyword", false, listOf("keyword"), listOf("ASC")))
        val _infoUserPhrases: TableInfo = TableInfo("user_phrases", _columnsUserPhrases, _foreignKeysUserPhrases, _indicesUserPhrases)
        val _existingUserPhrases: TableInfo = read(connection, "user_phrases")
        if (!_infoUserPhrases.equals(_existingUserPhrases)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |user_phrases(com.talvirix.keyboard.data.database.entity.UserPhraseEntity).
              | Expected:
              |""".trimMargin() + _infoUserPhrases + """
              |
              | Found:
              |""".trimMargin() + _existingUserPhrases)
        }
        // This is reached only when all three tables match their expected layout.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because the schema has no FTS shadow tables and no views.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "recent_emojis", "clipboard_items", "user_phrases")
  }

  public override fun clearAllTables() {
    // Deletes rows from the three entity tables only; room_master_table is not listed, so the
    // stored identity survives.
    super.performClear(false, "recent_emojis", "clipboard_items", "user_phrases")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    // Each DAO reports the type-converter classes it needs, keyed by its interface.
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RecentEmojiDao::class, RecentEmojiDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ClipboardDao::class, ClipboardDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserPhraseDao::class, UserPhraseDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // The set is empty because this database declares no auto-migration specs.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // With no auto-migrations, a version change lacking a manual migration falls back to the
    // destructive migration set in AppDatabase.buildDatabase.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call on this database instance returns the same DAO object.
   */
  public override fun recentEmojiDao(): RecentEmojiDao = _recentEmojiDao.value

  public override fun clipboardDao(): ClipboardDao = _clipboardDao.value

  public override fun userPhraseDao(): UserPhraseDao = _userPhraseDao.value
}
