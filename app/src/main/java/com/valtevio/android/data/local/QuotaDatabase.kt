/*
 * Defines the app's Room database over four entity tables and upgrades older on-disk schemas step
 * by step to version 4. create opens the file under the application context with three chained
 * migrations, so a version 1 file passes through 1→2, 2→3 and 3→4 before any DAO query runs. Each
 * migration only adds columns or tables, never dropping data.
 */
package com.valtevio.android.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must equal the end version of the newest migration; since no destructive fallback is
 * configured, a missing step makes Room throw when the database is opened.
 */
@Database(
    entities = [
        EndpointConfigEntity::class,
        QuotaSnapshotEntity::class,
        AuthSessionEntity::class,
        QuotaHistoryEntity::class
    ],
    version = 4,
    exportSchema = true
)
abstract class QuotaDatabase : RoomDatabase() {
    abstract fun quotaDao(): QuotaDao

    companion object {
        /**
         * Added columns carry defaults so existing version 1 rows satisfy NOT NULL, for example
         * authMode becomes 'API_KEY' and isUnlimited becomes 0. The columns, and the new
         * auth_session table, must match the entity definitions exactly, or Room's schema check
         * fails after migrating.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE endpoint_config ADD COLUMN platformType TEXT NOT NULL DEFAULT 'GENERIC'")
                db.execSQL("ALTER TABLE endpoint_config ADD COLUMN endpointMode TEXT NOT NULL DEFAULT 'LOCAL_TOKEN_QUOTA'")
                db.execSQL("ALTER TABLE endpoint_config ADD COLUMN authMode TEXT NOT NULL DEFAULT 'API_KEY'")
                db.execSQL("ALTER TABLE endpoint_config ADD COLUMN baseUrl TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE endpoint_config ADD COLUMN consoleUrl TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE endpoint_config ADD COLUMN loginUrl TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE endpoint_config ADD COLUMN authState TEXT NOT NULL DEFAULT 'NONE'")
                db.execSQL("ALTER TABLE endpoint_config ADD COLUMN authSessionKey TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE endpoint_config ADD COLUMN detectedFeaturesJson TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE quota_snapshot ADD COLUMN quotaSource TEXT NOT NULL DEFAULT 'LOCAL_TOKEN'")
                db.execSQL("ALTER TABLE quota_snapshot ADD COLUMN isUnlimited INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE quota_snapshot ADD COLUMN rawQuotaUnit TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE quota_snapshot ADD COLUMN totalQuotaText TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE quota_snapshot ADD COLUMN remainingQuotaText TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE quota_snapshot ADD COLUMN dailyQuotaText TEXT NOT NULL DEFAULT ''")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS auth_session (
                        endpointId TEXT NOT NULL PRIMARY KEY,
                        sessionType TEXT NOT NULL,
                        lastValidatedAtEpochMillis INTEGER,
                        expiresAtEpochMillis INTEGER,
                        hasCookie INTEGER NOT NULL,
                        hasUserToken INTEGER NOT NULL,
                        lastErrorMessage TEXT NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * The composite primary key allows one history row per endpoint per millisecond; a second
         * insert with the same endpointId and timestamp collides on the key.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS quota_history (
                        endpointId TEXT NOT NULL,
                        timestampEpochMillis INTEGER NOT NULL,
                        totalQuota REAL,
                        remainingQuota REAL,
                        dailyQuota REAL,
                        PRIMARY KEY(endpointId, timestampEpochMillis)
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Existing endpoints get an alert threshold ratio of 0.2 and an empty lastAlertBucketKey.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE endpoint_config ADD COLUMN quotaAlertThresholdRatio REAL NOT NULL DEFAULT 0.2")
                db.execSQL("ALTER TABLE endpoint_config ADD COLUMN lastAlertBucketKey TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Using applicationContext keeps the database from holding an Activity. Each call builds a
         * separate database object over the same file.
         */
        fun create(context: Context): QuotaDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                QuotaDatabase::class.java,
                "quota-monitor.db"
            )
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .build()
        }
    }
}
