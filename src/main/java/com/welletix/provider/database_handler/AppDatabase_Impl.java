/*
 * Builds the SQLite open helper for the language database and hands out its DAO. createOpenHelper
 * wraps a RoomOpenHelper delegate that creates, drops, validates and opens the LanguageEntity
 * table at schema version 2, then passes that callback to the open-helper factory from the
 * configuration. onOpen stores the connection in mDatabase and starts the invalidation tracker,
 * which watches only LanguageEntity. clearAllTables empties that table inside a transaction, then
 * checkpoints and vacuums the file. languageDAO creates one DAOLanguage_Impl on first use and
 * returns that same instance afterwards.
 */
package com.welletix.provider.database_handler;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * What Room's processor generates for AppDatabase (schema version 2, one table LanguageEntity).
 * IDENTITY_HASH is also what room_master_table of the asset database databases/AWSLanguageString.db
 * must hold; a file without room_master_table is checked column by column and then stamped.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written into row 42 of room_master_table on creation and given to RoomOpenHelper, which
  // compares it with the stored hash when the file is opened.
  static final String IDENTITY_HASH = "50ab7fb26ab0ff5790d0d91180996fc6";

  // volatile so the unlocked null check in languageDAO sees an instance that another thread has
  // fully constructed.
  private volatile DAOLanguage _dAOLanguage;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 2 is the schema version; a file at another version goes through the migration handling set
    // in DatabaseConfiguration before it is used.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // row_id is the only NOT NULL column. The three text columns may hold null, which matches
        // the notNull=false entries checked in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LanguageEntity` (`row_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `english` TEXT, `spanish` TEXT, `swedish` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps exactly one row with id 42, so running creation again does not
        // add a second hash row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the table is dropped here. The registered callbacks are then told of the
        // destructive migration, in list order.
        _db.execSQL("DROP TABLE IF EXISTS `LanguageEntity`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Set before the tracker is initialised and before the callbacks run, so both work on the
        // connection just opened.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before each migration step.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected shape: row_id is INTEGER, not null and at primary-key position 1. The others
        // are nullable TEXT at position 0, meaning they are not part of the key.
        final HashMap<String, TableInfo.Column> _columnsLanguageEntity = new HashMap<String, TableInfo.Column>(4);
        _columnsLanguageEntity.put("row_id", new TableInfo.Column("row_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLanguageEntity.put("english", new TableInfo.Column("english", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLanguageEntity.put("spanish", new TableInfo.Column("spanish", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLanguageEntity.put("swedish", new TableInfo.Column("swedish", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLanguageEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLanguageEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLanguageEntity = new TableInfo("LanguageEntity", _columnsLanguageEntity, _foreignKeysLanguageEntity, _indicesLanguageEntity);
        // Reads the real columns, foreign keys and indices from the file. Any difference, such as
        // a missing swedish column or a nullable row_id, fails validation and puts both
        // descriptions in the message.
        final TableInfo _existingLanguageEntity = TableInfo.read(_db, "LanguageEntity");
        if (! _infoLanguageEntity.equals(_existingLanguageEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "LanguageEntity(com.welletix.provider.database_handler.LanguageEntity).\n"
                  + " Expected:\n" + _infoLanguageEntity + "\n"
                  + " Found:\n" + _existingLanguageEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configured factory picks the helper implementation. The file name is configuration.name,
    // and a null name gives an in-memory database.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow or view tables, so LanguageEntity is the only table whose changes notify
    // observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "LanguageEntity");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls on the main thread unless the database allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `LanguageEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, after the transaction has ended, so the checkpoint happens even when the
      // delete failed. It folds the write-ahead log back into the main file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. It is skipped when an outer transaction is still
      // open, for example when clearAllTables is called from within one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  DAOLanguage languageDAO() {
    // Fast path without locking. The synchronized block checks again, so two threads racing on the
    // first call still create only one instance.
    if (_dAOLanguage != null) {
      return _dAOLanguage;
    } else {
      synchronized(this) {
        if(_dAOLanguage == null) {
          _dAOLanguage = new DAOLanguage_Impl(this);
        }
        return _dAOLanguage;
      }
    }
  }
}
