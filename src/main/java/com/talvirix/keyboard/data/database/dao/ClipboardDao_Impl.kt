/*
 * Implements the clipboard queries on a Room database. Writes go through performSuspending with
 * the flags false, true and one-shot reads with true, false. The observed list goes through
 * createFlow, which re-runs its query when clipboard_items changes. Each read prepares a
 * statement, looks up column positions by name, and copies rows into ClipboardItemEntity(id, text,
 * copiedAt). The insert adapter is built once in init and reused by every insert.
 */
package com.talvirix.keyboard.data.database.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.talvirix.keyboard.data.database.entity.ClipboardItemEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class ClipboardDao_Impl(
  __db: RoomDatabase,
) : ClipboardDao {
  private val __db: RoomDatabase

  /**
   * Holds the prepared insert. Its SQL and bind order must stay in step: slot 1 is id, slot 2 is
   * text and slot 3 is copiedAt.
   */
  private val __insertAdapterOfClipboardItemEntity: EntityInsertAdapter<ClipboardItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfClipboardItemEntity = object : EntityInsertAdapter<ClipboardItemEntity>()
        {
      // nullif turns an id of 0 into NULL, so an entity whose id is 0 is inserted with a NULL id
      // rather than 0. OR REPLACE deletes any row that conflicts on a unique key and then inserts
      // the new one.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `clipboard_items` (`id`,`text`,`copiedAt`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ClipboardItemEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.text)
        statement.bindLong(3, entity.copiedAt)
      }
    }
  }

  /**
   * Adds or replaces one item. Trimming to ten is a separate call and does not happen here.
   */
  public override suspend fun insertClipboardItem(item: ClipboardItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClipboardItemEntity.insert(_connection, item)
  }

  /**
   * Emits a fresh list each time the table changes, with up to ten items ordered by newest
   * copiedAt. An empty table yields an empty list.
   */
  public override fun observeClipboardItems(): Flow<List<ClipboardItemEntity>> = createFlow(__db, false, arrayOf("clipboard_items")) { _connection ->
    val _sql: String = "SELECT * FROM clipboard_items ORDER BY copiedAt DESC LIMIT 10"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      // Column positions are resolved by name once per query run. getColumnIndexOrThrow fails if
      // the result lacks id, text or copiedAt.
      val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
      val _columnIndexOfCopiedAt: Int = getColumnIndexOrThrow(_stmt, "copiedAt")
      val _result: MutableList<ClipboardItemEntity> = mutableListOf()
      // step() returns false after the last row, so the loop adds exactly one entity per returned
      // row.
      while (_stmt.step()) {
        val _item: ClipboardItemEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpText: String
        _tmpText = _stmt.getText(_columnIndexOfText)
        val _tmpCopiedAt: Long
        _tmpCopiedAt = _stmt.getLong(_columnIndexOfCopiedAt)
        _item = ClipboardItemEntity(_tmpId,_tmpText,_tmpCopiedAt)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Runs the same query as observeClipboardItems, but once, as a read-only call.
   */
  public override suspend fun getClipboardItems(): List<ClipboardItemEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM clipboard_items ORDER BY copiedAt DESC LIMIT 10"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
      val _columnIndexOfCopiedAt: Int = getColumnIndexOrThrow(_stmt, "copiedAt")
      val _result: MutableList<ClipboardItemEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ClipboardItemEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpText: String
        _tmpText = _stmt.getText(_columnIndexOfText)
        val _tmpCopiedAt: Long
        _tmpCopiedAt = _stmt.getLong(_columnIndexOfCopiedAt)
        _item = ClipboardItemEntity(_tmpId,_tmpText,_tmpCopiedAt)
        _result.add(_item)
      }
      _result
    }
  }

  public override suspend fun findByText(text: String): ClipboardItemEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM clipboard_items WHERE text = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The text is bound as a parameter, so quotes inside it are compared as characters and not
      // parsed as SQL. The match is exact equality.
      _stmt.bindText(_argIndex, text)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
      val _columnIndexOfCopiedAt: Int = getColumnIndexOrThrow(_stmt, "copiedAt")
      val _result: ClipboardItemEntity?
      if (_stmt.step()) {
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpText: String
        _tmpText = _stmt.getText(_columnIndexOfText)
        val _tmpCopiedAt: Long
        _tmpCopiedAt = _stmt.getLong(_columnIndexOfCopiedAt)
        _result = ClipboardItemEntity(_tmpId,_tmpText,_tmpCopiedAt)
      } else {
        _result = null
      }
      _result
    }
  }

  public override suspend fun deleteClipboardItem(itemId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM clipboard_items WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, itemId)
      // A single step executes the delete. An id with no matching row deletes nothing and raises
      // no error.
      _stmt.step()
    }
  }

  public override suspend fun deleteAllClipboardItems(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM clipboard_items"
    // One step removes every row in the table.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public override suspend fun trimOldItems(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM clipboard_items WHERE id NOT IN (SELECT id FROM clipboard_items ORDER BY copiedAt DESC LIMIT 10)"
    // The subquery picks the ten newest ids by copiedAt and every other row is deleted. For
    // example, with 12 rows, the two oldest are removed.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns an empty list because none of these queries needs a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
