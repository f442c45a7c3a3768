/*
 * Room database holding the watch_history and downloads tables at schema version 2. getDatabase
 * returns the cached INSTANCE when it is set, and otherwise builds the database inside a lock on
 * the companion and caches it. MIGRATION_1_2 rebuilds watch_history with a profile column and a
 * composite key, and carries over the old rows.
 */
package com.rensavan.app.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * version must stay 2 to line up with MIGRATION_1_2's end version; exportSchema false means Room
 * writes no schema JSON file.
 */
@Database(entities = [HistoryEntity::class, DownloadEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the implementation of this method and the AppDao behind it.
     */
    abstract fun appDao(): AppDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * SQLite cannot change a table's primary key in place, so the rows are copied into a new
         * table.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create a new table with the new schema and composite primary key
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `watch_history_new` (" +
                    "`movieId` TEXT NOT NULL, " +
                    "`title` TEXT NOT NULL, " +
                    "`coverUrl` TEXT NOT NULL, " +
                    "`isSeries` INTEGER NOT NULL, " +
                    "`progress` INTEGER NOT NULL, " +
                    "`duration` INTEGER NOT NULL, " +
                    "`timestamp` INTEGER NOT NULL, " +
                    "`profile` TEXT NOT NULL, " +
                    "PRIMARY KEY(`movieId`, `profile`))"
                )
                // Copy old records, assigning them to 'adult' profile by default
                database.execSQL(
                    "INSERT INTO `watch_history_new` (`movieId`, `title`, `coverUrl`, `isSeries`, `progress`, `duration`, `timestamp`, `profile`) " +
                    "SELECT `movieId`, `title`, `coverUrl`, `isSeries`, `progress`, `duration`, `timestamp`, 'adult' FROM `watch_history`"
                )
                // Drop old table and rename new one
                database.execSQL("DROP TABLE `watch_history`")
                // The rename has to come after the drop so the name is free; the result must match
                // what Room expects for HistoryEntity, or opening the database fails.
                database.execSQL("ALTER TABLE `watch_history_new` RENAME TO `watch_history`")
            }
        }

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // applicationContext keeps the singleton from holding an Activity;
                // fallbackToDestructiveMigration drops and recreates tables when no migration
                // covers a version jump.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "rensavan_database"
                )
                .addMigrations(MIGRATION_1_2)
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
