/*
 * Implements DAOLanguage over the RoomDatabase it is given. Insert and update each run in their
 * own transaction and bind an entity's four fields through an adapter built once in the
 * constructor. The two reads acquire a pooled query, walk a cursor and rebuild LanguageEntity
 * objects, then close the cursor and release the query in a finally block. The column names in the
 * SQL and in the cursor lookups must match LanguageEntity's fields.
 */
package com.welletix.provider.database_handler;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class DAOLanguage_Impl implements DAOLanguage {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LanguageEntity> __insertionAdapterOfLanguageEntity;

  private final EntityDeletionOrUpdateAdapter<LanguageEntity> __updateAdapterOfLanguageEntity;

  public DAOLanguage_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLanguageEntity = new EntityInsertionAdapter<LanguageEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a row_id of 0 into NULL so SQLite assigns the next rowid: a new
        // entity whose row_id is still 0 gets id 1 in an empty table, while a row_id of 5 is
        // stored as 5 and aborts if row 5 already exists.
        return "INSERT OR ABORT INTO `LanguageEntity` (`row_id`,`english`,`spanish`,`swedish`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LanguageEntity value) {
        // Bind indexes follow the column order in the query: 1 row_id, 2 english, 3 spanish, 4
        // swedish.
        stmt.bindLong(1, value.getRow_id());
        // Null strings must go through bindNull, because bindString rejects null.
        if (value.getEnglish() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEnglish());
        }
        if (value.getSpanish() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSpanish());
        }
        if (value.getSwedish() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSwedish());
        }
      }
    };
    this.__updateAdapterOfLanguageEntity = new EntityDeletionOrUpdateAdapter<LanguageEntity>(__db) {
      @Override
      public String createQuery() {
        // row_id is set to its own value and also used in the WHERE clause, so index 5 repeats it;
        // an entity whose row_id matches no row changes nothing.
        return "UPDATE OR ABORT `LanguageEntity` SET `row_id` = ?,`english` = ?,`spanish` = ?,`swedish` = ? WHERE `row_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LanguageEntity value) {
        stmt.bindLong(1, value.getRow_id());
        if (value.getEnglish() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEnglish());
        }
        if (value.getSpanish() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSpanish());
        }
        if (value.getSwedish() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSwedish());
        }
        stmt.bindLong(5, value.getRow_id());
      }
    };
  }

  @Override
  public void insert(final LanguageEntity language) {
    __db.assertNotSuspendingTransaction();
    // endTransaction commits only if setTransactionSuccessful ran, so an exception from the
    // adapter rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLanguageEntity.insert(language);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final LanguageEntity language) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE for this one entity; the count of changed rows it returns is
      // dropped.
      __updateAdapterOfLanguageEntity.handle(language);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LanguageEntity> fetchAllData() {
    final String _sql = "Select * from LanguageEntity";
    // The second argument is the number of bind arguments; release in the finally block hands the
    // pooled query back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws if the result lacks a column, so SELECT * must yield all
      // four.
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "row_id");
      final int _cursorIndexOfEnglish = CursorUtil.getColumnIndexOrThrow(_cursor, "english");
      final int _cursorIndexOfSpanish = CursorUtil.getColumnIndexOrThrow(_cursor, "spanish");
      final int _cursorIndexOfSwedish = CursorUtil.getColumnIndexOrThrow(_cursor, "swedish");
      // Sized to the row count; an empty table gives an empty list, not null.
      final List<LanguageEntity> _result = new ArrayList<LanguageEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LanguageEntity _item;
        final String _tmpEnglish;
        _tmpEnglish = _cursor.getString(_cursorIndexOfEnglish);
        final String _tmpSpanish;
        _tmpSpanish = _cursor.getString(_cursorIndexOfSpanish);
        final String _tmpSwedish;
        _tmpSwedish = _cursor.getString(_cursorIndexOfSwedish);
        // The constructor sets the three strings; row_id has no constructor parameter and is set
        // afterwards.
        _item = new LanguageEntity(_tmpEnglish,_tmpSpanish,_tmpSwedish);
        final int _tmpRow_id;
        _tmpRow_id = _cursor.getInt(_cursorIndexOfRowId);
        _item.setRow_id(_tmpRow_id);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LanguageEntity fetchWordAt(final String mEnglishWord) {
    final String _sql = "select * from LanguageEntity where english =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null word is bound as NULL, and english = NULL is never true in SQL, so the call returns
    // null.
    if (mEnglishWord == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mEnglishWord);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "row_id");
      final int _cursorIndexOfEnglish = CursorUtil.getColumnIndexOrThrow(_cursor, "english");
      final int _cursorIndexOfSpanish = CursorUtil.getColumnIndexOrThrow(_cursor, "spanish");
      final int _cursorIndexOfSwedish = CursorUtil.getColumnIndexOrThrow(_cursor, "swedish");
      final LanguageEntity _result;
      // Only the first matching row is read; further rows with the same English word are ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpEnglish;
        _tmpEnglish = _cursor.getString(_cursorIndexOfEnglish);
        final String _tmpSpanish;
        _tmpSpanish = _cursor.getString(_cursorIndexOfSpanish);
        final String _tmpSwedish;
        _tmpSwedish = _cursor.getString(_cursorIndexOfSwedish);
        _result = new LanguageEntity(_tmpEnglish,_tmpSpanish,_tmpSwedish);
        final int _tmpRow_id;
        _tmpRow_id = _cursor.getInt(_cursorIndexOfRowId);
        _result.setRow_id(_tmpRow_id);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
