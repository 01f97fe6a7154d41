/*
 * Room database with one Companion entity table at version 1. It is reached through a lazily built
 * singleton guarded by the class lock, which clearInstance can close and reset.
 */
package com.meizu.mlink.companion.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.meizu.mlink.companion.Companion;

@Database(entities = {Companion.class},version = 1, exportSchema = false)
@TypeConverters({CompanionTypeConverter.class})
public abstract class CompanionDatabase extends RoomDatabase {

    private static final String DB_NAME = "companion.db";

    // Guarded by the class lock in both static methods; null means the next getInstance builds a
    // fresh database.
    private static CompanionDatabase singletonCompanionDatabase = null;

    public abstract CompanionDao companionDao();

    public static void clearInstance() {
        synchronized (CompanionDatabase.class) {
            if (singletonCompanionDatabase != null) {
                singletonCompanionDatabase.close();
                singletonCompanionDatabase = null;
            }
        }
    }

    public static CompanionDatabase getInstance(Context context) {
        synchronized (CompanionDatabase.class) {
            if (singletonCompanionDatabase == null) {
                // enableMultiInstanceInvalidation lets other instances on the same database file,
                // including ones in other processes, see table changes made through this one.
                singletonCompanionDatabase = Room.databaseBuilder(
                        context.getApplicationContext(),
                        CompanionDatabase.class,
                        DB_NAME
                ).enableMultiInstanceInvalidation().build();
            }
            return singletonCompanionDatabase;
        }
    }



}
