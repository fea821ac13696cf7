/*
 * Implements the recent-emoji queries on a Room database. It keeps a reusable insert adapter and
 * runs reads through performSuspending or createFlow. Columns are looked up by name before rows
 * are copied into RecentEmojiEntity(emoji, usedAt).
 */
package com.talvirix.keyboard.data.database.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.talvirix.keyboard.data.database.entity.RecentEmojiEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class RecentEmojiDao_Impl(
  __db: RoomDatabase,
) : RecentEmojiDao {
  private val __db: RoomDatabase

  /**
   * Bind slots follow the SQL column list: slot 1 is emoji and slot 2 is usedAt.
   */
  private val __insertAdapterOfRecentEmojiEntity: EntityInsertAdapter<RecentEmojiEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRecentEmojiEntity = object : EntityInsertAdapter<RecentEmojiEntity>() {
      // There is no id column here. If emoji carries a unique key, inserting the same emoji again
      // replaces its row, and with it its usedAt.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `recent_emojis` (`emoji`,`usedAt`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecentEmojiEntity) {
        statement.bindText(1, entity.emoji)
        statement.bindLong(2, entity.usedAt)
      }
    }
  }

  public override suspend fun insertRecentEmoji(emoji: RecentEmojiEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecentEmojiEntity.insert(_connection, emoji)
  }

  /**
   * Emits up to thirty emojis, ordered by latest usedAt, and re-queries whenever recent_emojis
   * changes.
   */
  public override fun getRecentEmojis(): Flow<List<RecentEmojiEntity>> = createFlow(__db, false, arrayOf("recent_emojis")) { _connection ->
    val _sql: String = "SELECT * FROM recent_emojis ORDER BY usedAt DESC LIMIT 30"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
      val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
      val _result: MutableList<RecentEmojiEntity> = mutableListOf()
      // Builds one entity per row until step() returns false.
      while (_stmt.step()) {
        val _item: RecentEmojiEntity
        val _tmpEmoji: String
        _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
        val _tmpUsedAt: Long
        _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
        _item = RecentEmojiEntity(_tmpEmoji,_tmpUsedAt)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Runs the same query as getRecentEmojis, but once.
   */
  public override suspend fun getRecentEmojisList(): List<RecentEmojiEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM recent_emojis ORDER BY usedAt DESC LIMIT 30"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
      val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
      val _result: MutableList<RecentEmojiEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: RecentEmojiEntity
        val _tmpEmoji: String
        _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
        val _tmpUsedAt: Long
        _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
        _item = RecentEmojiEntity(_tmpEmoji,_tmpUsedAt)
        _result.add(_item)
      }
      _result
    }
  }

  public override suspend fun getCount(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM recent_emojis"
    _connection.prepare(_sql).use { _stmt ->
      val _result: Int
      // COUNT(*) returns exactly one row even for an empty table, so the value normally comes from
      // getLong(0). The 0 branch applies only if no row is returned.
      if (_stmt.step()) {
        val _tmp: Int
        // The count is read as a Long and narrowed to Int.
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    }
  }

  /**
   * The SQL keeps the line breaks and indentation of its multi-line source, and SQLite ignores
   * that whitespace.
   */
  public override suspend fun trimOldEmojis(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "\n        DELETE FROM recent_emojis \n        WHERE emoji NOT IN (\n            SELECT emoji FROM recent_emojis ORDER BY usedAt DESC LIMIT 30\n        )\n    "
    // One step executes the delete. With thirty rows or fewer, the subquery covers every emoji and
    // nothing is deleted.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns an empty list because these queries need no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
