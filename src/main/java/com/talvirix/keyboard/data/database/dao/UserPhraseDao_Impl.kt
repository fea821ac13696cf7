package com.talvirix.keyboard.data.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.talvirix.keyboard.data.database.entity.UserPhraseEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class UserPhraseDao_Impl(
  __db: RoomDatabase,
) : UserPhraseDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUserPhraseEntity: EntityInsertAdapter<UserPhraseEntity>

  private val __deleteAdapterOfUserPhraseEntity: EntityDeleteOrUpdateAdapter<UserPhraseEntity>

  private val __updateAdapterOfUserPhraseEntity: EntityDeleteOrUpdateAdapter<UserPhraseEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfUserPhraseEntity = object : EntityInsertAdapter<UserPhraseEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `user_phrases` (`id`,`serverId`,`word`,`keyword`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserPhraseEntity) {
        statement.bindLong(1, entity.id)
        val _tmpServerId: Int? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpServerId.toLong())
        }
        statement.bindText(3, entity.word)
        statement.bindText(4, entity.keyword)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.updatedAt)
      }
    }
    this.__deleteAdapterOfUserPhraseEntity = object : EntityDeleteOrUpdateAdapter<UserPhraseEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `user_phrases` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UserPhraseEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfUserPhraseEntity = object : EntityDeleteOrUpdateAdapter<UserPhraseEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `user_phrases` SET `id` = ?,`serverId` = ?,`word` = ?,`keyword` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UserPhraseEntity) {
        statement.bindLong(1, entity.id)
        val _tmpServerId: Int? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpServerId.toLong())
        }
        statement.bindText(3, entity.word)
        statement.bindText(4, entity.keyword)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.updatedAt)
        statement.bindLong(7, entity.id)
      }
    }
  }

  public override suspend fun insert(entity: UserPhraseEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserPhraseEntity.insertAndReturnId(_connection, entity)
  }

  public override suspend fun update(entity: UserPhraseEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfUserPhraseEntity.handle(_connection, entity)
  }

  public override suspend fun delete(entity: UserPhraseEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfUserPhraseEntity.handle(_connection, entity)
  }

  public override fun observeAll(): Flow<List<UserPhraseEntity>> = createFlow(__db, false, arrayOf("user_phrases")) { _connection ->
    _connection.prepare("SELECT * FROM user_phrases ORDER BY keyword").use { _stmt -> readList(_stmt) }
  }

  public override suspend fun getByKeywordExact(normalizedKeyword: String): List<UserPhraseEntity> = performSuspending(__db, true, false) { _connection ->
    _connection.prepare("SELECT * FROM user_phrases WHERE keyword = ?").use { _stmt ->
      _stmt.bindText(1, normalizedKeyword)
      readList(_stmt)
    }
  }

  public override suspend fun getById(id: Long): UserPhraseEntity? = performSuspending(__db, true, false) { _connection ->
    _connection.prepare("SELECT * FROM user_phrases WHERE id = ?").use { _stmt ->
      _stmt.bindLong(1, id)
      readList(_stmt).firstOrNull()
    }
  }

  public override suspend fun getPaged(offset: Int, limit: Int): List<UserPhraseEntity> = performSuspending(__db, true, false) { _connection ->
    _connection.prepare("SELECT * FROM user_phrases LIMIT ? OFFSET ?").use { _stmt ->
      _stmt.bindLong(1, limit.toLong())
      _stmt.bindLong(2, offset.toLong())
      readList(_stmt)
    }
  }

  public override suspend fun getByServerId(serverId: Int): UserPhraseEntity? = performSuspending(__db, true, false) { _connection ->
    _connection.prepare("SELECT * FROM user_phrases WHERE serverId = ?").use { _stmt ->
      _stmt.bindLong(1, serverId.toLong())
      readList(_stmt).firstOrNull()
    }
  }

  public override suspend fun getCount(): Int = performSuspending(__db, true, false) { _connection ->
    _connection.prepare("SELECT COUNT(*) FROM user_phrases").use { _stmt ->
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    }
  }

  public override suspend fun deleteById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM user_phrases WHERE id = ?").use { _stmt ->
      _stmt.bindLong(1, id)
      _stmt.step()
    }
  }

  /**
   * Reads every row of a prepared statement over user_phrases; a NULL serverId stays null.
   */
  private fun readList(_stmt: SQLiteStatement): List<UserPhraseEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
    val _columnIndexOfWord: Int = getColumnIndexOrThrow(_stmt, "word")
    val _columnIndexOfKeyword: Int = getColumnIndexOrThrow(_stmt, "keyword")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<UserPhraseEntity> = mutableListOf()
    while (_stmt.step()) {
      val _tmpServerId: Int? = if (_stmt.isNull(_columnIndexOfServerId)) null else _stmt.getLong(_columnIndexOfServerId).toInt()
      _result.add(UserPhraseEntity(_stmt.getLong(_columnIndexOfId), _tmpServerId, _stmt.getText(_columnIndexOfWord),
          _stmt.getText(_columnIndexOfKeyword), _stmt.getLong(_columnIndexOfCreatedAt), _stmt.getLong(_columnIndexOfUpdatedAt)))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
