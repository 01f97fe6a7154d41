/*
 * Stores, changes and reads rows of the Companion table through the Room and RxJava 2 libraries,
 * converting each row to and from a Companion object. Each write has two forms. The blocking form
 * runs at once inside its own transaction. The Completable form defers the same work until it is
 * subscribed. Reads also come in two forms: a one-shot query that opens a cursor, maps rows and
 * closes the cursor, and a Flowable that repeats that query whenever the Companion table is
 * invalidated. All methods share one RoomDatabase, a set of statement adapters built once in the
 * constructor, and one type converter for the companionType column.
 */
package com.meizu.mlink.companion.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meizu.mlink.companion.Companion;

import io.reactivex.Completable;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Concrete DAO whose methods override the declarations of CompanionDao. The one exception is
 * refreshCompanions, which delegates back to the inherited implementation and only adds a
 * transaction around it. The class holds no mutable state of its own beyond the reusable
 * statements, so several threads can share it as far as the RoomDatabase and the statement helpers
 * allow.
 */
public final class CompanionDao_Impl extends CompanionDao {
  /**
   * Database every statement and query in this class runs against. It also supplies the
   * transaction calls (begin, mark successful, end) that each write wraps around its SQL.
   */
  private final RoomDatabase __db;

  /**
   * Reusable insert statement plus binder. Insert calls pass an array, and the adapter binds and
   * executes the same compiled statement once per element.
   */
  private final EntityInsertionAdapter<Companion> __insertionAdapterOfCompanion;

  /**
   * Maps the CompanionType value to the integer stored in the companionType column and back. The
   * same instance is used for writing (fromCompanionType) and reading (toCompanionType), so both
   * directions must stay inverse to each other for a row to round-trip.
   */
  private final CompanionTypeConverter __companionTypeConverter = new CompanionTypeConverter();

  /**
   * Delete adapter keyed on companionId alone. The other fields of the passed Companion are
   * ignored when matching rows.
   */
  private final EntityDeletionOrUpdateAdapter<Companion> __deletionAdapterOfCompanion;

  /**
   * Update adapter that rewrites all six columns of the row whose companionId matches the object's
   * own id.
   */
  private final EntityDeletionOrUpdateAdapter<Companion> __updateAdapterOfCompanion;

  /**
   * Shared statement that empties the whole table. It is acquired and released around each use so
   * the compiled SQL can be reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveAllCompanions;

  /**
   * Shared single-parameter delete matching leAddress. It is bound per call, so two concurrent
   * calls cannot share a bound value while one still holds it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByLeAddress;

  /**
   * Shared single-parameter delete matching brAddress, acquired and released the same way as the
   * leAddress variant.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByBrAddress;

  /**
   * Shared single-parameter delete matching wifiAddress, acquired and released the same way as the
   * other address deletes.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByWifiAddress;

  /**
   * Builds every adapter and shared statement up front against the given database. Only the SQL
   * text is fixed here; values are bound later on each call.
   */
  public CompanionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCompanion = new EntityInsertionAdapter<Companion>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means an insert whose key already exists removes the old row and
        // writes the new one instead of failing. Inserting a Companion with an existing
        // companionId therefore overwrites all its columns, including any set to null.
        return "INSERT OR REPLACE INTO `Companion` (`companionId`,`brAddress`,`wifiAddress`,`leAddress`,`companionType`,`companionName`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Companion value) {
        if (value.getCompanionId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCompanionId());
        }
        if (value.getBrAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBrAddress());
        }
        if (value.getWifiAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getWifiAddress());
        }
        if (value.getLeAddress() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLeAddress());
        }
        // The type column is always bound through the converter as a long, with no null branch.
        // Whatever the converter returns for the object's current type is what gets stored.
        stmt.bindLong(5, __companionTypeConverter.fromCompanionType(value.getCompanionType()));
        if (value.getCompanionName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCompanionName());
        }
      }
    };
    this.__deletionAdapterOfCompanion = new EntityDeletionOrUpdateAdapter<Companion>(__db) {
      @Override
      public String createQuery() {
        // Matching is by companionId only. Deleting an object whose id matches no row changes
        // nothing and raises no error.
        return "DELETE FROM `Companion` WHERE `companionId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Companion value) {
        if (value.getCompanionId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCompanionId());
        }
      }
    };
    this.__updateAdapterOfCompanion = new EntityDeletionOrUpdateAdapter<Companion>(__db) {
      @Override
      public String createQuery() {
        // The seventh parameter is the WHERE key. OR ABORT makes a constraint violation fail the
        // statement with an exception, and the surrounding transaction then rolls back instead of
        // committing part of a batch.
        return "UPDATE OR ABORT `Companion` SET `companionId` = ?,`brAddress` = ?,`wifiAddress` = ?,`leAddress` = ?,`companionType` = ?,`companionName` = ? WHERE `companionId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Companion value) {
        if (value.getCompanionId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCompanionId());
        }
        if (value.getBrAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBrAddress());
        }
        if (value.getWifiAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getWifiAddress());
        }
        if (value.getLeAddress() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLeAddress());
        }
        stmt.bindLong(5, __companionTypeConverter.fromCompanionType(value.getCompanionType()));
        if (value.getCompanionName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCompanionName());
        }
        // The id is bound twice, once as the new value and once as the lookup key. An update can
        // therefore never move a row to a different companionId; changing the id on the object
        // only makes the update miss.
        if (value.getCompanionId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCompanionId());
        }
      }
    };
    // The four shared statements below carry fixed SQL. The three address deletes each have one
    // parameter that the calling method binds before executing.
    this.__preparedStmtOfRemoveAllCompanions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Companion";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByLeAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Companion WHERE leAddress = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByBrAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Companion WHERE brAddress = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByWifiAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Companion WHERE wifiAddress = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts every given Companion in one transaction. If any insert throws, none of the array is
   * kept, because setTransactionSuccessful is skipped and endTransaction rolls back.
   */
  @Override
  public void insert(final Companion... companion) {
    // Rejects the call when the database is inside a suspending transaction, where a blocking call
    // could stall the calling thread's transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds and executes the shared insert statement once per element of the array. An empty
      // array runs nothing and commits an empty transaction.
      __insertionAdapterOfCompanion.insert(companion);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Nothing runs when this method returns; the insert happens on each subscription, on whatever
   * thread subscribes. Subscribing twice inserts twice, which with REPLACE just rewrites the same
   * rows.
   */
  @Override
  public Completable insertAsync(final Companion... companion) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfCompanion.insert(companion);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  /**
   * Deletes each given object by its companionId in one transaction. Objects whose id matches no
   * row are passed over silently.
   */
  @Override
  public void delete(final Companion... companion) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple binds and executes the delete once per element, so an array of three
      // objects runs three single-row deletes under one commit.
      __deletionAdapterOfCompanion.handleMultiple(companion);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes all rows whose companionId appears in the array. The SQL is built per call because the
   * number of placeholders depends on how many ids are passed.
   */
  @Override
  public void delete(final String... id) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM Companion WHERE companionId IN (");
    final int _inputSize = id.length;
    // One question mark per id, comma-separated. For ids {"a","b","c"} the SQL becomes DELETE FROM
    // Companion WHERE companionId IN (?,?,?). With zero ids the list is empty and no row matches.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh rather than taken from a shared statement, since its text changes with the
    // array length.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Placeholders are 1-based and filled in array order. A null id is bound as NULL, and since
    // NULL never compares equal in SQL, that entry matches nothing. Duplicate ids simply match the
    // same row again.
    for (String _item : id) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The statement is bound before the transaction opens. Only the execution itself is inside the
    // transaction, and a failure there rolls it back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deferred form of the object-based delete. Each subscription repeats the per-object deletes in
   * a new transaction.
   */
  @Override
  public Completable deleteAsync(final Companion... companion) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfCompanion.handleMultiple(companion);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  /**
   * Deferred form of the id-list delete. The SQL is built and compiled inside call(), so each
   * subscription compiles its own statement from the captured id array.
   */
  @Override
  public Completable deleteAsync(final String... id) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM Companion WHERE companionId IN (");
        final int _inputSize = id.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The array is captured by reference. If the caller changes its contents before
        // subscribing, the values bound are those present at subscription time.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : id) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  /**
   * Applies the full-row update to each object in one transaction. Because of OR ABORT, a
   * constraint failure on any element undoes the updates of all earlier elements as well.
   */
  @Override
  public void update(final Companion... companion) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the update once per element, matching on each object's own companionId. Objects with
      // no matching row leave the table unchanged.
      __updateAdapterOfCompanion.handleMultiple(companion);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deferred form of update. The same objects are read when subscribed, so their field values at
   * that moment are what get written.
   */
  @Override
  public Completable updateAsync(final Companion... companion) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfCompanion.handleMultiple(companion);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  /**
   * Runs the inherited refreshCompanions inside one transaction so every database change it makes
   * commits together or not at all. Unlike the other blocking writes it does not check for a
   * suspending transaction first.
   */
  @Override
  public void refreshCompanions(final Companion... companions) {
    // Transactions opened by the inherited code join this outer one, so nothing it writes is
    // committed until this method's endTransaction runs after a successful return.
    __db.beginTransaction();
    try {
      super.refreshCompanions(companions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every row of the table in one statement, leaving the table empty. Calling it on an
   * already empty table is harmless.
   */
  @Override
  public void removeAllCompanions() {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the cached compiled statement if it is free, or a new one if another
    // caller is using it. Either way the statement must be given back with release.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllCompanions.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally after the transaction ends, so the statement returns to the cache even
      // when execution throws.
      __preparedStmtOfRemoveAllCompanions.release(_stmt);
    }
  }

  /**
   * Deferred form of removing all rows. Each subscription acquires, runs and releases the shared
   * statement independently.
   */
  @Override
  public Completable removeAllCompanionsAsync() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllCompanions.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveAllCompanions.release(_stmt);
        }
      }
    });
  }

  /**
   * Deletes every row whose leAddress equals the argument, which may be more than one row if
   * several companions share it. A null argument is bound as NULL and, since "= NULL" is never
   * true in SQL, deletes nothing.
   */
  @Override
  public void deleteByLeAddress(final String leAddress) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByLeAddress.acquire();
    // The value is bound onto the acquired statement before the transaction, and stays bound until
    // release clears it for reuse.
    if (leAddress == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, leAddress);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release follows endTransaction in the same finally block, so the statement is returned
      // whether the delete committed or rolled back.
      __preparedStmtOfDeleteByLeAddress.release(_stmt);
    }
  }

  /**
   * Deferred leAddress delete. Binding happens inside call(), so the address captured at creation
   * is bound anew on each subscription.
   */
  @Override
  public Completable deleteByLeAddressAsync(final String leAddress) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByLeAddress.acquire();
        if (leAddress == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, leAddress);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteByLeAddress.release(_stmt);
        }
      }
    });
  }

  /**
   * Deletes every row with the given brAddress, following the same acquire, bind, transaction and
   * release order as the leAddress variant. A null address matches no rows.
   */
  @Override
  public void deleteByBrAddress(final String brAddress) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByBrAddress.acquire();
    if (brAddress == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, brAddress);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByBrAddress.release(_stmt);
    }
  }

  /**
   * Deferred brAddress delete. Each subscription takes its own statement from the shared cache and
   * returns it in finally.
   */
  @Override
  public Completable deleteByBrAddressAsync(final String brAddress) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByBrAddress.acquire();
        if (brAddress == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, brAddress);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteByBrAddress.release(_stmt);
        }
      }
    });
  }

  /**
   * Deletes every row with the given wifiAddress. As with the other address deletes, equality
   * against a null argument is never true, so null removes nothing.
   */
  @Override
  public void deleteByWifiAddress(final String wifiAddress) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByWifiAddress.acquire();
    if (wifiAddress == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, wifiAddress);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByWifiAddress.release(_stmt);
    }
  }

  /**
   * Deferred wifiAddress delete. Nothing runs until subscription, and each subscription runs it
   * again.
   */
  @Override
  public Completable deleteByWifiAddressAsync(final String wifiAddress) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByWifiAddress.acquire();
        if (wifiAddress == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, wifiAddress);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteByWifiAddress.release(_stmt);
        }
      }
    });
  }

  /**
   * Returns the single row whose companionId equals id, or null when there is none. A null id
   * always yields null, since "= NULL" matches no row.
   */
  @Override
  public Companion getCompanionById(final String id) {
    final String _sql = "SELECT * FROM Companion WHERE companionId = ? LIMIT 1";
    // Takes a pooled query object sized for one argument. It must be released after use, which the
    // finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // Checked after binding but before the query runs, so a call from inside a suspending
    // transaction fails without touching the database.
    __db.assertNotSuspendingTransaction();
    // Runs the bound query and returns a cursor over at most one row because of LIMIT 1.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, not position. A missing column throws here instead of silently
      // reading the wrong field.
      final int _cursorIndexOfCompanionId = CursorUtil.getColumnIndexOrThrow(_cursor, "companionId");
      final int _cursorIndexOfBrAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "brAddress");
      final int _cursorIndexOfWifiAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAddress");
      final int _cursorIndexOfLeAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "leAddress");
      final int _cursorIndexOfCompanionType = CursorUtil.getColumnIndexOrThrow(_cursor, "companionType");
      final int _cursorIndexOfCompanionName = CursorUtil.getColumnIndexOrThrow(_cursor, "companionName");
      final Companion _result;
      // moveToFirst is false on an empty result, which is the only path that returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpCompanionId;
        _tmpCompanionId = _cursor.getString(_cursorIndexOfCompanionId);
        final String _tmpBrAddress;
        _tmpBrAddress = _cursor.getString(_cursorIndexOfBrAddress);
        final String _tmpWifiAddress;
        _tmpWifiAddress = _cursor.getString(_cursorIndexOfWifiAddress);
        final String _tmpLeAddress;
        _tmpLeAddress = _cursor.getString(_cursorIndexOfLeAddress);
        final int _tmpCompanionType;
        _tmpCompanionType = _cursor.getInt(_cursorIndexOfCompanionType);
        // The id goes through the constructor while the other columns go through setters. Any
        // column added to the table must be copied here too or it will read back unset.
        _result = new Companion(_tmpCompanionId);
        _result.setBrAddress(_tmpBrAddress);
        _result.setWifiAddress(_tmpWifiAddress);
        _result.setLeAddress(_tmpLeAddress);
        // The stored integer is turned back into a CompanionType by the same converter instance
        // that produced it on write.
        _result.setCompanionType(__companionTypeConverter.toCompanionType(_tmpCompanionType));
        final String _tmpCompanionName;
        _tmpCompanionName = _cursor.getString(_cursorIndexOfCompanionName);
        _result.setCompanionName(_tmpCompanionName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to the pool, and both happen even
      // if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Emits the matching Companion now and again after each change to the Companion table. The
   * parameter is bound once here, so every re-query looks up the same id. RxJava 2 streams cannot
   * carry null, so a missing row cannot arrive as a null item.
   */
  @Override
  public Flowable<Companion> getCompanionByIdAsync(final String id) {
    final String _sql = "SELECT * FROM Companion WHERE companionId = ? LIMIT 1";
    // This query object lives as long as the Flowable's callable rather than one call, because
    // each invalidation reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // false means the re-query does not run inside a transaction. The table-name array lists what
    // the library watches; writes to any other table do not trigger a re-query.
    return RxRoom.createFlowable(__db, false, new String[]{"Companion"}, new Callable<Companion>() {
      @Override
      public Companion call() throws Exception {
        // A new cursor is opened on every re-run and closed in this call's finally, while the
        // query object stays open for the next run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCompanionId = CursorUtil.getColumnIndexOrThrow(_cursor, "companionId");
          final int _cursorIndexOfBrAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "brAddress");
          final int _cursorIndexOfWifiAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAddress");
          final int _cursorIndexOfLeAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "leAddress");
          final int _cursorIndexOfCompanionType = CursorUtil.getColumnIndexOrThrow(_cursor, "companionType");
          final int _cursorIndexOfCompanionName = CursorUtil.getColumnIndexOrThrow(_cursor, "companionName");
          final Companion _result;
          if(_cursor.moveToFirst()) {
            final String _tmpCompanionId;
            _tmpCompanionId = _cursor.getString(_cursorIndexOfCompanionId);
            final String _tmpBrAddress;
            _tmpBrAddress = _cursor.getString(_cursorIndexOfBrAddress);
            final String _tmpWifiAddress;
            _tmpWifiAddress = _cursor.getString(_cursorIndexOfWifiAddress);
            final String _tmpLeAddress;
            _tmpLeAddress = _cursor.getString(_cursorIndexOfLeAddress);
            final int _tmpCompanionType;
            _tmpCompanionType = _cursor.getInt(_cursorIndexOfCompanionType);
            _result = new Companion(_tmpCompanionId);
            _result.setBrAddress(_tmpBrAddress);
            _result.setWifiAddress(_tmpWifiAddress);
            _result.setLeAddress(_tmpLeAddress);
            _result.setCompanionType(__companionTypeConverter.toCompanionType(_tmpCompanionType));
            final String _tmpCompanionName;
            _tmpCompanionName = _cursor.getString(_cursorIndexOfCompanionName);
            _result.setCompanionName(_tmpCompanionName);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The shared query object is left open because later
          // invalidations will run it again.
          _cursor.close();
        }
      }

      // The pooled query object is returned when the callable is finalized, which ties its release
      // to garbage collection of the Flowable's callable rather than to unsubscribing.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns one row with the given brAddress, or null if none. If several rows share the address,
   * LIMIT 1 returns just one, and without ORDER BY which one is up to SQLite.
   */
  @Override
  public Companion getCompanionByBrAddress(final String brAddress) {
    // Same mapping as the id lookup; only the WHERE column differs, so any change to row mapping
    // must be made in each copy.
    final String _sql = "SELECT * FROM Companion WHERE brAddress = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (brAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, brAddress);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCompanionId = CursorUtil.getColumnIndexOrThrow(_cursor, "companionId");
      final int _cursorIndexOfBrAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "brAddress");
      final int _cursorIndexOfWifiAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAddress");
      final int _cursorIndexOfLeAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "leAddress");
      final int _cursorIndexOfCompanionType = CursorUtil.getColumnIndexOrThrow(_cursor, "companionType");
      final int _cursorIndexOfCompanionName = CursorUtil.getColumnIndexOrThrow(_cursor, "companionName");
      final Companion _result;
      if(_cursor.moveToFirst()) {
        final String _tmpCompanionId;
        _tmpCompanionId = _cursor.getString(_cursorIndexOfCompanionId);
        final String _tmpBrAddress;
        _tmpBrAddress = _cursor.getString(_cursorIndexOfBrAddress);
        final String _tmpWifiAddress;
        _tmpWifiAddress = _cursor.getString(_cursorIndexOfWifiAddress);
        final String _tmpLeAddress;
        _tmpLeAddress = _cursor.getString(_cursorIndexOfLeAddress);
        final int _tmpCompanionType;
        _tmpCompanionType = _cursor.getInt(_cursorIndexOfCompanionType);
        _result = new Companion(_tmpCompanionId);
        _result.setBrAddress(_tmpBrAddress);
        _result.setWifiAddress(_tmpWifiAddress);
        _result.setLeAddress(_tmpLeAddress);
        _result.setCompanionType(__companionTypeConverter.toCompanionType(_tmpCompanionType));
        final String _tmpCompanionName;
        _tmpCompanionName = _cursor.getString(_cursorIndexOfCompanionName);
        _result.setCompanionName(_tmpCompanionName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Observable brAddress lookup. The address is fixed at creation, and each change to the
   * Companion table re-runs the query with that same bound value.
   */
  @Override
  public Flowable<Companion> getCompanionByBrAddressAsync(final String brAddress) {
    final String _sql = "SELECT * FROM Companion WHERE brAddress = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (brAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, brAddress);
    }
    return RxRoom.createFlowable(__db, false, new String[]{"Companion"}, new Callable<Companion>() {
      @Override
      public Companion call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCompanionId = CursorUtil.getColumnIndexOrThrow(_cursor, "companionId");
          final int _cursorIndexOfBrAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "brAddress");
          final int _cursorIndexOfWifiAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAddress");
          final int _cursorIndexOfLeAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "leAddress");
          final int _cursorIndexOfCompanionType = CursorUtil.getColumnIndexOrThrow(_cursor, "companionType");
          final int _cursorIndexOfCompanionName = CursorUtil.getColumnIndexOrThrow(_cursor, "companionName");
          final Companion _result;
          if(_cursor.moveToFirst()) {
            final String _tmpCompanionId;
            _tmpCompanionId = _cursor.getString(_cursorIndexOfCompanionId);
            final String _tmpBrAddress;
            _tmpBrAddress = _cursor.getString(_cursorIndexOfBrAddress);
            final String _tmpWifiAddress;
            _tmpWifiAddress = _cursor.getString(_cursorIndexOfWifiAddress);
            final String _tmpLeAddress;
            _tmpLeAddress = _cursor.getString(_cursorIndexOfLeAddress);
            final int _tmpCompanionType;
            _tmpCompanionType = _cursor.getInt(_cursorIndexOfCompanionType);
            _result = new Companion(_tmpCompanionId);
            _result.setBrAddress(_tmpBrAddress);
            _result.setWifiAddress(_tmpWifiAddress);
            _result.setLeAddress(_tmpLeAddress);
            _result.setCompanionType(__companionTypeConverter.toCompanionType(_tmpCompanionType));
            final String _tmpCompanionName;
            _tmpCompanionName = _cursor.getString(_cursorIndexOfCompanionName);
            _result.setCompanionName(_tmpCompanionName);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns one row with the given wifiAddress or null. A null address returns null. With
   * duplicate addresses the row chosen is not defined by the query.
   */
  @Override
  public Companion getCompanionByWifiAddress(final String wifiAddress) {
    final String _sql = "SELECT * FROM Companion WHERE wifiAddress = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (wifiAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, wifiAddress);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCompanionId = CursorUtil.getColumnIndexOrThrow(_cursor, "companionId");
      final int _cursorIndexOfBrAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "brAddress");
      final int _cursorIndexOfWifiAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAddress");
      final int _cursorIndexOfLeAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "leAddress");
      final int _cursorIndexOfCompanionType = CursorUtil.getColumnIndexOrThrow(_cursor, "companionType");
      final int _cursorIndexOfCompanionName = CursorUtil.getColumnIndexOrThrow(_cursor, "companionName");
      final Companion _result;
      if(_cursor.moveToFirst()) {
        final String _tmpCompanionId;
        _tmpCompanionId = _cursor.getString(_cursorIndexOfCompanionId);
        final String _tmpBrAddress;
        _tmpBrAddress = _cursor.getString(_cursorIndexOfBrAddress);
        final String _tmpWifiAddress;
        _tmpWifiAddress = _cursor.getString(_cursorIndexOfWifiAddress);
        final String _tmpLeAddress;
        _tmpLeAddress = _cursor.getString(_cursorIndexOfLeAddress);
        final int _tmpCompanionType;
        _tmpCompanionType = _cursor.getInt(_cursorIndexOfCompanionType);
        _result = new Companion(_tmpCompanionId);
        _result.setBrAddress(_tmpBrAddress);
        _result.setWifiAddress(_tmpWifiAddress);
        _result.setLeAddress(_tmpLeAddress);
        _result.setCompanionType(__companionTypeConverter.toCompanionType(_tmpCompanionType));
        final String _tmpCompanionName;
        _tmpCompanionName = _cursor.getString(_cursorIndexOfCompanionName);
        _result.setCompanionName(_tmpCompanionName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Observable wifiAddress lookup. The bound statement is reused on each re-query and released
   * only when its callable is finalized.
   */
  @Override
  public Flowable<Companion> getCompanionByWifiAddressAsync(final String wifiAddress) {
    final String _sql = "SELECT * FROM Companion WHERE wifiAddress = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (wifiAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, wifiAddress);
    }
    return RxRoom.createFlowable(__db, false, new String[]{"Companion"}, new Callable<Companion>() {
      @Override
      public Companion call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCompanionId = CursorUtil.getColumnIndexOrThrow(_cursor, "companionId");
          final int _cursorIndexOfBrAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "brAddress");
          final int _cursorIndexOfWifiAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAddress");
          final int _cursorIndexOfLeAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "leAddress");
          final int _cursorIndexOfCompanionType = CursorUtil.getColumnIndexOrThrow(_cursor, "companionType");
          final int _cursorIndexOfCompanionName = CursorUtil.getColumnIndexOrThrow(_cursor, "companionName");
          final Companion _result;
          if(_cursor.moveToFirst()) {
            final String _tmpCompanionId;
            _tmpCompanionId = _cursor.getString(_cursorIndexOfCompanionId);
            final String _tmpBrAddress;
            _tmpBrAddress = _cursor.getString(_cursorIndexOfBrAddress);
            final String _tmpWifiAddress;
            _tmpWifiAddress = _cursor.getString(_cursorIndexOfWifiAddress);
            final String _tmpLeAddress;
            _tmpLeAddress = _cursor.getString(_cursorIndexOfLeAddress);
            final int _tmpCompanionType;
            _tmpCompanionType = _cursor.getInt(_cursorIndexOfCompanionType);
            _result = new Companion(_tmpCompanionId);
            _result.setBrAddress(_tmpBrAddress);
            _result.setWifiAddress(_tmpWifiAddress);
            _result.setLeAddress(_tmpLeAddress);
            _result.setCompanionType(__companionTypeConverter.toCompanionType(_tmpCompanionType));
            final String _tmpCompanionName;
            _tmpCompanionName = _cursor.getString(_cursorIndexOfCompanionName);
            _result.setCompanionName(_tmpCompanionName);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns one row with the given leAddress or null. The query object is released in finally, on
   * both the found and not-found paths.
   */
  @Override
  public Companion getCompanionByLeAddress(final String leAddress) {
    final String _sql = "SELECT * FROM Companion WHERE leAddress = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (leAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, leAddress);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCompanionId = CursorUtil.getColumnIndexOrThrow(_cursor, "companionId");
      final int _cursorIndexOfBrAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "brAddress");
      final int _cursorIndexOfWifiAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAddress");
      final int _cursorIndexOfLeAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "leAddress");
      final int _cursorIndexOfCompanionType = CursorUtil.getColumnIndexOrThrow(_cursor, "companionType");
      final int _cursorIndexOfCompanionName = CursorUtil.getColumnIndexOrThrow(_cursor, "companionName");
      final Companion _result;
      if(_cursor.moveToFirst()) {
        final String _tmpCompanionId;
        _tmpCompanionId = _cursor.getString(_cursorIndexOfCompanionId);
        final String _tmpBrAddress;
        _tmpBrAddress = _cursor.getString(_cursorIndexOfBrAddress);
        final String _tmpWifiAddress;
        _tmpWifiAddress = _cursor.getString(_cursorIndexOfWifiAddress);
        final String _tmpLeAddress;
        _tmpLeAddress = _cursor.getString(_cursorIndexOfLeAddress);
        final int _tmpCompanionType;
        _tmpCompanionType = _cursor.getInt(_cursorIndexOfCompanionType);
        _result = new Companion(_tmpCompanionId);
        _result.setBrAddress(_tmpBrAddress);
        _result.setWifiAddress(_tmpWifiAddress);
        _result.setLeAddress(_tmpLeAddress);
        _result.setCompanionType(__companionTypeConverter.toCompanionType(_tmpCompanionType));
        final String _tmpCompanionName;
        _tmpCompanionName = _cursor.getString(_cursorIndexOfCompanionName);
        _result.setCompanionName(_tmpCompanionName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Observable leAddress lookup. Note that any write to the Companion table re-runs it, even
   * writes to rows with a different leAddress.
   */
  @Override
  public Flowable<Companion> getCompanionByLeAddressAsync(final String leAddress) {
    final String _sql = "SELECT * FROM Companion WHERE leAddress = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (leAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, leAddress);
    }
    return RxRoom.createFlowable(__db, false, new String[]{"Companion"}, new Callable<Companion>() {
      @Override
      public Companion call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCompanionId = CursorUtil.getColumnIndexOrThrow(_cursor, "companionId");
          final int _cursorIndexOfBrAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "brAddress");
          final int _cursorIndexOfWifiAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAddress");
          final int _cursorIndexOfLeAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "leAddress");
          final int _cursorIndexOfCompanionType = CursorUtil.getColumnIndexOrThrow(_cursor, "companionType");
          final int _cursorIndexOfCompanionName = CursorUtil.getColumnIndexOrThrow(_cursor, "companionName");
          final Companion _result;
          if(_cursor.moveToFirst()) {
            final String _tmpCompanionId;
            _tmpCompanionId = _cursor.getString(_cursorIndexOfCompanionId);
            final String _tmpBrAddress;
            _tmpBrAddress = _cursor.getString(_cursorIndexOfBrAddress);
            final String _tmpWifiAddress;
            _tmpWifiAddress = _cursor.getString(_cursorIndexOfWifiAddress);
            final String _tmpLeAddress;
            _tmpLeAddress = _cursor.getString(_cursorIndexOfLeAddress);
            final int _tmpCompanionType;
            _tmpCompanionType = _cursor.getInt(_cursorIndexOfCompanionType);
            _result = new Companion(_tmpCompanionId);
            _result.setBrAddress(_tmpBrAddress);
            _result.setWifiAddress(_tmpWifiAddress);
            _result.setLeAddress(_tmpLeAddress);
            _result.setCompanionType(__companionTypeConverter.toCompanionType(_tmpCompanionType));
            final String _tmpCompanionName;
            _tmpCompanionName = _cursor.getString(_cursorIndexOfCompanionName);
            _result.setCompanionName(_tmpCompanionName);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns every row as a list. An empty table gives an empty list, never null. The list order is
   * whatever order SQLite returns, since no ORDER BY is given.
   */
  @Override
  public List<Companion> getAllCompanions() {
    final String _sql = "SELECT * FROM Companion";
    // Zero arguments, since this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCompanionId = CursorUtil.getColumnIndexOrThrow(_cursor, "companionId");
      final int _cursorIndexOfBrAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "brAddress");
      final int _cursorIndexOfWifiAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAddress");
      final int _cursorIndexOfLeAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "leAddress");
      final int _cursorIndexOfCompanionType = CursorUtil.getColumnIndexOrThrow(_cursor, "companionType");
      final int _cursorIndexOfCompanionName = CursorUtil.getColumnIndexOrThrow(_cursor, "companionName");
      // Sized from the row count so the list does not grow while filling. For a table of 5 rows it
      // starts with capacity 5 and ends with 5 items.
      final List<Companion> _result = new ArrayList<Companion>(_cursor.getCount());
      // moveToNext starts before the first row, so each row, including the first, is visited
      // exactly once.
      while(_cursor.moveToNext()) {
        final Companion _item;
        final String _tmpCompanionId;
        _tmpCompanionId = _cursor.getString(_cursorIndexOfCompanionId);
        _item = new Companion(_tmpCompanionId);
        final String _tmpBrAddress;
        _tmpBrAddress = _cursor.getString(_cursorIndexOfBrAddress);
        _item.setBrAddress(_tmpBrAddress);
        final String _tmpWifiAddress;
        _tmpWifiAddress = _cursor.getString(_cursorIndexOfWifiAddress);
        _item.setWifiAddress(_tmpWifiAddress);
        final String _tmpLeAddress;
        _tmpLeAddress = _cursor.getString(_cursorIndexOfLeAddress);
        _item.setLeAddress(_tmpLeAddress);
        final int _tmpCompanionType;
        _tmpCompanionType = _cursor.getInt(_cursorIndexOfCompanionType);
        _item.setCompanionType(__companionTypeConverter.toCompanionType(_tmpCompanionType));
        final String _tmpCompanionName;
        _tmpCompanionName = _cursor.getString(_cursorIndexOfCompanionName);
        _item.setCompanionName(_tmpCompanionName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Observable form of reading all rows. Each table change delivers a whole new list, not a diff,
   * so an empty table emits an empty list.
   */
  @Override
  public Flowable<List<Companion>> getAllCompanionsAsync() {
    final String _sql = "SELECT * FROM Companion";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The returned list is built fresh on each re-query, so lists from earlier emissions are not
    // modified by later ones.
    return RxRoom.createFlowable(__db, false, new String[]{"Companion"}, new Callable<List<Companion>>() {
      @Override
      public List<Companion> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCompanionId = CursorUtil.getColumnIndexOrThrow(_cursor, "companionId");
          final int _cursorIndexOfBrAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "brAddress");
          final int _cursorIndexOfWifiAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAddress");
          final int _cursorIndexOfLeAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "leAddress");
          final int _cursorIndexOfCompanionType = CursorUtil.getColumnIndexOrThrow(_cursor, "companionType");
          final int _cursorIndexOfCompanionName = CursorUtil.getColumnIndexOrThrow(_cursor, "companionName");
          final List<Companion> _result = new ArrayList<Companion>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Companion _item;
            final String _tmpCompanionId;
            _tmpCompanionId = _cursor.getString(_cursorIndexOfCompanionId);
            _item = new Companion(_tmpCompanionId);
            final String _tmpBrAddress;
            _tmpBrAddress = _cursor.getString(_cursorIndexOfBrAddress);
            _item.setBrAddress(_tmpBrAddress);
            final String _tmpWifiAddress;
            _tmpWifiAddress = _cursor.getString(_cursorIndexOfWifiAddress);
            _item.setWifiAddress(_tmpWifiAddress);
            final String _tmpLeAddress;
            _tmpLeAddress = _cursor.getString(_cursorIndexOfLeAddress);
            _item.setLeAddress(_tmpLeAddress);
            final int _tmpCompanionType;
            _tmpCompanionType = _cursor.getInt(_cursorIndexOfCompanionType);
            _item.setCompanionType(__companionTypeConverter.toCompanionType(_tmpCompanionType));
            final String _tmpCompanionName;
            _tmpCompanionName = _cursor.getString(_cursorIndexOfCompanionName);
            _item.setCompanionName(_tmpCompanionName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns the rows whose companionId is in ids. Missing ids are skipped, so for ids {"a","x"}
   * where only "a" exists the list has one element. Result order follows SQLite, not the order of
   * the array, and duplicate ids do not duplicate rows.
   */
  @Override
  public List<Companion> getCompanionsByIds(final String... ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM Companion WHERE companionId IN (");
    final int _inputSize = ids.length;
    // For three ids this builds SELECT * FROM Companion WHERE companionId IN (?,?,?). With none,
    // the list is empty and the result is an empty list.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the number of ids because the query has no other parameters. It
    // sizes the pooled query object taken on the next line.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids bind in array order from position 1. A null id is bound as NULL and matches no row.
    for (String _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCompanionId = CursorUtil.getColumnIndexOrThrow(_cursor, "companionId");
      final int _cursorIndexOfBrAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "brAddress");
      final int _cursorIndexOfWifiAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAddress");
      final int _cursorIndexOfLeAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "leAddress");
      final int _cursorIndexOfCompanionType = CursorUtil.getColumnIndexOrThrow(_cursor, "companionType");
      final int _cursorIndexOfCompanionName = CursorUtil.getColumnIndexOrThrow(_cursor, "companionName");
      // Filled in cursor order. The inner variable is named _item_1 because _item is already taken
      // by the loop over ids above.
      final List<Companion> _result = new ArrayList<Companion>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Companion _item_1;
        final String _tmpCompanionId;
        _tmpCompanionId = _cursor.getString(_cursorIndexOfCompanionId);
        _item_1 = new Companion(_tmpCompanionId);
        final String _tmpBrAddress;
        _tmpBrAddress = _cursor.getString(_cursorIndexOfBrAddress);
        _item_1.setBrAddress(_tmpBrAddress);
        final String _tmpWifiAddress;
        _tmpWifiAddress = _cursor.getString(_cursorIndexOfWifiAddress);
        _item_1.setWifiAddress(_tmpWifiAddress);
        final String _tmpLeAddress;
        _tmpLeAddress = _cursor.getString(_cursorIndexOfLeAddress);
        _item_1.setLeAddress(_tmpLeAddress);
        final int _tmpCompanionType;
        _tmpCompanionType = _cursor.getInt(_cursorIndexOfCompanionType);
        _item_1.setCompanionType(__companionTypeConverter.toCompanionType(_tmpCompanionType));
        final String _tmpCompanionName;
        _tmpCompanionName = _cursor.getString(_cursorIndexOfCompanionName);
        _item_1.setCompanionName(_tmpCompanionName);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Observable form of the id-list read. Both the SQL and the bound values are fixed when this
   * method is called; later changes to the array contents do not affect the re-queries.
   */
  @Override
  public Flowable<List<Companion>> getCompanionsByIdsAsync(final String... ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM Companion WHERE companionId IN (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Re-runs on every change to the Companion table, including rows outside the id list, and
    // emits a fresh list each time.
    return RxRoom.createFlowable(__db, false, new String[]{"Companion"}, new Callable<List<Companion>>() {
      @Override
      public List<Companion> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCompanionId = CursorUtil.getColumnIndexOrThrow(_cursor, "companionId");
          final int _cursorIndexOfBrAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "brAddress");
          final int _cursorIndexOfWifiAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiAddress");
          final int _cursorIndexOfLeAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "leAddress");
          final int _cursorIndexOfCompanionType = CursorUtil.getColumnIndexOrThrow(_cursor, "companionType");
          final int _cursorIndexOfCompanionName = CursorUtil.getColumnIndexOrThrow(_cursor, "companionName");
          final List<Companion> _result = new ArrayList<Companion>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Companion _item_1;
            final String _tmpCompanionId;
            _tmpCompanionId = _cursor.getString(_cursorIndexOfCompanionId);
            _item_1 = new Companion(_tmpCompanionId);
            final String _tmpBrAddress;
            _tmpBrAddress = _cursor.getString(_cursorIndexOfBrAddress);
            _item_1.setBrAddress(_tmpBrAddress);
            final String _tmpWifiAddress;
            _tmpWifiAddress = _cursor.getString(_cursorIndexOfWifiAddress);
            _item_1.setWifiAddress(_tmpWifiAddress);
            final String _tmpLeAddress;
            _tmpLeAddress = _cursor.getString(_cursorIndexOfLeAddress);
            _item_1.setLeAddress(_tmpLeAddress);
            final int _tmpCompanionType;
            _tmpCompanionType = _cursor.getInt(_cursorIndexOfCompanionType);
            _item_1.setCompanionType(__companionTypeConverter.toCompanionType(_tmpCompanionType));
            final String _tmpCompanionName;
            _tmpCompanionName = _cursor.getString(_cursorIndexOfCompanionName);
            _item_1.setCompanionName(_tmpCompanionName);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the pooled query object when the callable is finalized. It stays bound until then
      // so each re-query can reuse it.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }
}
