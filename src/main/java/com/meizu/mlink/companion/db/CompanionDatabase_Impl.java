/*
 * Supplies Room with the open helper, invalidation tracker, table wipe and DAO for the Companion
 * database. createOpenHelper wraps a RoomOpenHelper whose delegate creates, drops, opens and
 * validates the schema, then passes that callback to the configured SQLite helper factory.
 * onValidateSchema builds the expected Companion table and compares it with the one read from the
 * file. The DAO is created once per database instance, on first request.
 */
package com.meizu.mlink.companion.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class CompanionDatabase_Impl extends CompanionDatabase {
  /**
   * volatile so that the unlocked read in companionDao sees an instance fully built under the
   * lock.
   */
  private volatile CompanionDao _companionDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 matches the @Database version. The identity hash given here is checked
    // against the one stored in room_master_table when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Companion` (`companionId` TEXT NOT NULL, `brAddress` TEXT, `wifiAddress` TEXT, `leAddress` TEXT, `companionType` INTEGER NOT NULL, `companionName` TEXT, PRIMARY KEY(`companionId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash in the master row, so that a later open can compare it
        // with the expected one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3828fd8811610dd14da60dea2e9c6bac')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Companion`");
        // After the table is dropped, each registered callback is told that a destructive
        // migration happened.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first so that the invalidation tracker and the callbacks work on this
        // open connection.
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
        // Removes any FTS sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsCompanion = new HashMap<String, TableInfo.Column>(6);
        // Arguments are name, type, NOT NULL, primary-key position, default and origin. Position 1
        // makes companionId the sole key column; 0 keeps the other columns out of the key.
        _columnsCompanion.put("companionId", new TableInfo.Column("companionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompanion.put("brAddress", new TableInfo.Column("brAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompanion.put("wifiAddress", new TableInfo.Column("wifiAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompanion.put("leAddress", new TableInfo.Column("leAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompanion.put("companionType", new TableInfo.Column("companionType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCompanion.put("companionName", new TableInfo.Column("companionName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCompanion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCompanion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCompanion = new TableInfo("Companion", _columnsCompanion, _foreignKeysCompanion, _indicesCompanion);
        final TableInfo _existingCompanion = TableInfo.read(_db, "Companion");
        // Any difference in columns, types, nullability, key, foreign keys or indices fails
        // validation, and the message shows both the expected and the found table.
        if (! _infoCompanion.equals(_existingCompanion)) {
          return new RoomOpenHelper.ValidationResult(false, "Companion(com.meizu.mlink.companion.Companion).\n"
                  + " Expected:\n" + _infoCompanion + "\n"
                  + " Found:\n" + _existingCompanion);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3828fd8811610dd14da60dea2e9c6bac", "af4c8b95a45c33b137c2e0ce69f12f8c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the Companion table is tracked, with no shadow tables or views, so observers such as
    // the DAO's Flowable queries react to its changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Companion");
  }

  @Override
  public void clearAllTables() {
    // Refuses the main thread, since the delete, checkpoint and VACUUM below all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Companion`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so the WAL checkpoint happens even if the delete fails. VACUUM is skipped
      // while an outer transaction is still open, because SQLite does not allow VACUUM inside a
      // transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CompanionDao companionDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the locked
    // recheck keeps two threads from each creating a DAO.
    if (_companionDao != null) {
      return _companionDao;
    } else {
      synchronized(this) {
        if(_companionDao == null) {
          _companionDao = new CompanionDao_Impl(this);
        }
        return _companionDao;
      }
    }
  }
}
