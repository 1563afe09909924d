/*
 * Defines the Room database behind QuotaDatabase: it creates, drops, checks and watches five
 * tables (endpoint_config, quota_snapshot, quota_history, usage_log and auth_session) and hands
 * out one shared QuotaDao_Impl. Room asks createOpenDelegate for the hooks it uses when opening
 * the file. createAllTables builds the schema from scratch, onPreMigrate runs before any
 * migration, and onValidateSchema compares each table with what SQLite reports. The same five
 * table names also appear in dropAllTables, createInvalidationTracker and clearAllTables. A table
 * added to the DDL has to be added to each of those lists and to the checks in onValidateSchema.
 */
package com.valtevio.android.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_VISIBILITY_MODIFIER")
class QuotaDatabase_Impl : QuotaDatabase() {
  /**
   * Built on the first quotaDao() call and reused after that. Kotlin's default lazy is
   * synchronized, so even concurrent first calls end up with a single QuotaDao_Impl, which
   * receives this database.
   */
  private val _quotaDao: Lazy<QuotaDao> = lazy {
    QuotaDao_Impl(this)
  }

  /**
   * The delegate carries schema version 4 and two identity hashes, and supplies the create, drop,
   * migrate and validate steps that Room runs while opening the file.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash is the same string that createAllTables writes into room_master_table, so a
    // file built by this code matches it on later opens. If any table definition here changes
    // while the hashes and version stay the same, existing files stop matching.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "40199970addcdf58fdb2ff1825b78911", "e846776420a88e82ba3a4b8e4c09bac9") {
      // Runs when Room builds the schema from scratch. IF NOT EXISTS keeps a table that is already
      // present from causing an error.
      public override fun createAllTables(connection: SQLiteConnection) {
        // id is the only primary key column, so a second config with an existing id collides with
        // that row. Every column except lastRefreshAtEpochMillis is NOT NULL, which matches the
        // notNull flags checked in onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `endpoint_config` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL, `apiKey` TEXT NOT NULL, `platformType` TEXT NOT NULL, `endpointMode` TEXT NOT NULL, `authMode` TEXT NOT NULL, `baseUrl` TEXT NOT NULL, `consoleUrl` TEXT NOT NULL, `loginUrl` TEXT NOT NULL, `authState` TEXT NOT NULL, `authSessionKey` TEXT NOT NULL, `detectedFeaturesJson` TEXT NOT NULL, `httpMethod` TEXT NOT NULL, `headersText` TEXT NOT NULL, `bodyTemplate` TEXT NOT NULL, `totalQuotaPath` TEXT NOT NULL, `remainingQuotaPath` TEXT NOT NULL, `dailyQuotaPath` TEXT NOT NULL, `logsArrayPath` TEXT NOT NULL, `logAmountPath` TEXT NOT NULL, `logModelPath` TEXT NOT NULL, `logTimePath` TEXT NOT NULL, `quotaAlertThresholdRatio` REAL NOT NULL, `lastAlertBucketKey` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `lastRefreshAtEpochMillis` INTEGER, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Keyed by endpointId alone, so each endpoint keeps one snapshot row. The three numeric
        // quota columns may be NULL, but their Text counterparts and rawQuotaUnit may not.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quota_snapshot` (`endpointId` TEXT NOT NULL, `endpointName` TEXT NOT NULL, `totalQuota` REAL, `remainingQuota` REAL, `dailyQuota` REAL, `quotaSource` TEXT NOT NULL, `isUnlimited` INTEGER NOT NULL, `rawQuotaUnit` TEXT NOT NULL, `totalQuotaText` TEXT NOT NULL, `remainingQuotaText` TEXT NOT NULL, `dailyQuotaText` TEXT NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`endpointId`))")
        // The two-column key lets one endpoint keep many rows, one per timestamp. For example,
        // ("a", 1000) and ("a", 2000) can both exist, while a second ("a", 1000) collides with the
        // first.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quota_history` (`endpointId` TEXT NOT NULL, `timestampEpochMillis` INTEGER NOT NULL, `totalQuota` REAL, `remainingQuota` REAL, `dailyQuota` REAL, PRIMARY KEY(`endpointId`, `timestampEpochMillis`))")
        // Rows are unique per (endpointId, recordId) pair, so the same recordId under two
        // endpoints gives two separate rows. timestampEpochMillis and amount may be NULL, while
        // amountText, modelName and rawTimeText may not.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `usage_log` (`endpointId` TEXT NOT NULL, `recordId` TEXT NOT NULL, `timestampEpochMillis` INTEGER, `amount` REAL, `amountText` TEXT NOT NULL, `modelName` TEXT NOT NULL, `rawTimeText` TEXT NOT NULL, PRIMARY KEY(`endpointId`, `recordId`))")
        // Keyed by endpointId alone, so each endpoint holds at most one session row. The two
        // expiry and validation times may be NULL; the flags and lastErrorMessage may not.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `auth_session` (`endpointId` TEXT NOT NULL, `sessionType` TEXT NOT NULL, `lastValidatedAtEpochMillis` INTEGER, `expiresAtEpochMillis` INTEGER, `hasCookie` INTEGER NOT NULL, `hasUserToken` INTEGER NOT NULL, `lastErrorMessage` TEXT NOT NULL, PRIMARY KEY(`endpointId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Room reads this stored hash back on later opens. INSERT OR REPLACE overwrites the single
        // row at id 42 instead of failing when that row already exists.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '40199970addcdf58fdb2ff1825b78911')")
      }

      // Drops only the five data tables and leaves room_master_table in place. A later
      // createAllTables overwrites its hash row through INSERT OR REPLACE.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `endpoint_config`")
        connection.execSQL("DROP TABLE IF EXISTS `quota_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `quota_history`")
        connection.execSQL("DROP TABLE IF EXISTS `usage_log`")
        connection.execSQL("DROP TABLE IF EXISTS `auth_session`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts the invalidation tracker on every open, so that writes to the five tables reach
        // observers registered through the tracker from createInvalidationTracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes FTS sync triggers before migrations run. The empty shadow-table map in
        // createInvalidationTracker shows that none of these tables is declared as FTS.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in the order endpoint_config, quota_snapshot, quota_history, usage_log,
      // auth_session. The first mismatch returns at once, so later tables go unchecked. A true
      // result therefore means all five matched.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Each Column takes the name, declared type, notNull, primary-key position (0 for no key,
        // otherwise 1-based), a default value (null, as the DDL has no DEFAULT clauses) and its
        // origin. Map keys must equal the column names.
        val _columnsEndpointConfig: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 makes id the whole primary key, matching PRIMARY KEY(`id`) in
        // createAllTables.
        _columnsEndpointConfig.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("apiKey", TableInfo.Column("apiKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("platformType", TableInfo.Column("platformType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("endpointMode", TableInfo.Column("endpointMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("authMode", TableInfo.Column("authMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("baseUrl", TableInfo.Column("baseUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("consoleUrl", TableInfo.Column("consoleUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("loginUrl", TableInfo.Column("loginUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("authState", TableInfo.Column("authState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("authSessionKey", TableInfo.Column("authSessionKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("detectedFeaturesJson", TableInfo.Column("detectedFeaturesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("httpMethod", TableInfo.Column("httpMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("headersText", TableInfo.Column("headersText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("bodyTemplate", TableInfo.Column("bodyTemplate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("totalQuotaPath", TableInfo.Column("totalQuotaPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("remainingQuotaPath", TableInfo.Column("remainingQuotaPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("dailyQuotaPath", TableInfo.Column("dailyQuotaPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("logsArrayPath", TableInfo.Column("logsArrayPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("logAmountPath", TableInfo.Column("logAmountPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("logModelPath", TableInfo.Column("logModelPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("logTimePath", TableInfo.Column("logTimePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The only REAL column in this table. Changing its type on one side only, in the DDL or
        // here, makes validation fail.
        _columnsEndpointConfig.put("quotaAlertThresholdRatio", TableInfo.Column("quotaAlertThresholdRatio", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("lastAlertBucketKey", TableInfo.Column("lastAlertBucketKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false because the DDL declares this column INTEGER without NOT NULL. Flipping
        // either side alone breaks the comparison.
        _columnsEndpointConfig.put("lastRefreshAtEpochMillis", TableInfo.Column("lastRefreshAtEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEndpointConfig.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty because the DDL declares no foreign keys or indices, and the live
        // table must report none either.
        val _foreignKeysEndpointConfig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEndpointConfig: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEndpointConfig: TableInfo = TableInfo("endpoint_config", _columnsEndpointConfig, _foreignKeysEndpointConfig, _indicesEndpointConfig)
        // Describes the table as SQLite reports it in the open file, for comparison with the
        // expected description built above.
        val _existingEndpointConfig: TableInfo = read(connection, "endpoint_config")
        // Equality covers the table name, the columns with their types, nullability and key
        // positions, the foreign keys and the indices.
        if (!_infoEndpointConfig.equals(_existingEndpointConfig)) {
          // The message names the table and its entity class, then prints the expected and found
          // descriptions in turn, so the differing column can be read off directly.
          return RoomOpenDelegate.ValidationResult(false, """
              |endpoint_config(com.valtevio.android.data.local.EndpointConfigEntity).
              | Expected:
              |""".trimMargin() + _infoEndpointConfig + """
              |
              | Found:
              |""".trimMargin() + _existingEndpointConfig)
        }
        // quota_snapshot is checked only after endpoint_config has passed.
        val _columnsQuotaSnapshot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 makes endpointId the whole key, matching PRIMARY KEY(`endpointId`).
        _columnsQuotaSnapshot.put("endpointId", TableInfo.Column("endpointId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotaSnapshot.put("endpointName", TableInfo.Column("endpointName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The three quota amounts are the nullable columns in this table, so notNull is false for
        // each.
        _columnsQuotaSnapshot.put("totalQuota", TableInfo.Column("totalQuota", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotaSnapshot.put("remainingQuota", TableInfo.Column("remainingQuota", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotaSnapshot.put("dailyQuota", TableInfo.Column("dailyQuota", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotaSnapshot.put("quotaSource", TableInfo.Column("quotaSource", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotaSnapshot.put("isUnlimited", TableInfo.Column("isUnlimited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotaSnapshot.put("rawQuotaUnit", TableInfo.Column("rawQuotaUnit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotaSnapshot.put("totalQuotaText", TableInfo.Column("totalQuotaText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotaSnapshot.put("remainingQuotaText", TableInfo.Column("remainingQuotaText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotaSnapshot.put("dailyQuotaText", TableInfo.Column("dailyQuotaText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotaSnapshot.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuotaSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuotaSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQuotaSnapshot: TableInfo = TableInfo("quota_snapshot", _columnsQuotaSnapshot, _foreignKeysQuotaSnapshot, _indicesQuotaSnapshot)
        val _existingQuotaSnapshot: TableInfo = read(connection, "quota_snapshot")
        if (!_infoQuotaSnapshot.equals(_existingQuotaSnapshot)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |quota_snapshot(com.valtevio.android.data.local.QuotaSnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoQuotaSnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingQuotaSnapshot)
        }
        val _columnsQuotaHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1 and 2 follow the column order in PRIMARY KEY(`endpointId`,
        // `timestampEpochMillis`). Swapping the order in the DDL alone would make SQLite report
        // swapped positions, and this check would fail.
        _columnsQuotaHistory.put("endpointId", TableInfo.Column("endpointId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotaHistory.put("timestampEpochMillis", TableInfo.Column("timestampEpochMillis", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotaHistory.put("totalQuota", TableInfo.Column("totalQuota", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotaHistory.put("remainingQuota", TableInfo.Column("remainingQuota", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuotaHistory.put("dailyQuota", TableInfo.Column("dailyQuota", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuotaHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuotaHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQuotaHistory: TableInfo = TableInfo("quota_history", _columnsQuotaHistory, _foreignKeysQuotaHistory, _indicesQuotaHistory)
        val _existingQuotaHistory: TableInfo = read(connection, "quota_history")
        if (!_infoQuotaHistory.equals(_existingQuotaHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |quota_history(com.valtevio.android.data.local.QuotaHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoQuotaHistory + """
              |
              | Found:
              |""".trimMargin() + _existingQuotaHistory)
        }
        val _columnsUsageLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUsageLog.put("endpointId", TableInfo.Column("endpointId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Second key column after endpointId, matching PRIMARY KEY(`endpointId`, `recordId`).
        _columnsUsageLog.put("recordId", TableInfo.Column("recordId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        // Nullable, like amount below, in line with the DDL.
        _columnsUsageLog.put("timestampEpochMillis", TableInfo.Column("timestampEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageLog.put("amount", TableInfo.Column("amount", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageLog.put("amountText", TableInfo.Column("amountText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageLog.put("modelName", TableInfo.Column("modelName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageLog.put("rawTimeText", TableInfo.Column("rawTimeText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsageLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsageLog: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsageLog: TableInfo = TableInfo("usage_log", _columnsUsageLog, _foreignKeysUsageLog, _indicesUsageLog)
        val _existingUsageLog: TableInfo = read(connection, "usage_log")
        if (!_infoUsageLog.equals(_existingUsageLog)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |usage_log(com.valtevio.android.data.local.UsageLogEntity).
              | Expected:
              |""".trimMargin() + _infoUsageLog + """
              |
              | Found:
              |""".trimMargin() + _existingUsageLog)
        }
        val _columnsAuthSession: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1: endpointId alone is the key, matching the DDL.
        _columnsAuthSession.put("endpointId", TableInfo.Column("endpointId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthSession.put("sessionType", TableInfo.Column("sessionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthSession.put("lastValidatedAtEpochMillis", TableInfo.Column("lastValidatedAtEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthSession.put("expiresAtEpochMillis", TableInfo.Column("expiresAtEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthSession.put("hasCookie", TableInfo.Column("hasCookie", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthSession.put("hasUserToken", TableInfo.Column("hasUserToken", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuthSession.put("lastErrorMessage", TableInfo.Column("lastErrorMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAuthSession: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAuthSession: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAuthSession: TableInfo = TableInfo("auth_session", _columnsAuthSession, _foreignKeysAuthSession, _indicesAuthSession)
        val _existingAuthSession: TableInfo = read(connection, "auth_session")
        if (!_infoAuthSession.equals(_existingAuthSession)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |auth_session(com.valtevio.android.data.local.AuthSessionEntity).
              | Expected:
              |""".trimMargin() + _infoAuthSession + """
              |
              | Found:
              |""".trimMargin() + _existingAuthSession)
        }
        // Reached only when every one of the five tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty because no table is declared as FTS, so there are no shadow tables to map to a content
    // table.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty because the schema declares no views.
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // The tracker watches exactly these five tables. A table left out here would not notify
    // observers when it is written.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "endpoint_config", "quota_snapshot", "quota_history", "usage_log", "auth_session")
  }

  public override fun clearAllTables() {
    // false tells performClear that no table has foreign keys, which matches the empty foreign-key
    // sets in onValidateSchema. The listed tables are emptied, not dropped.
    super.performClear(false, "endpoint_config", "quota_snapshot", "quota_history", "usage_log", "auth_session")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps QuotaDao to whatever converter classes QuotaDao_Impl reports, so Room can check that
    // those converters were provided.
    _typeConvertersMap.put(QuotaDao::class, QuotaDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the set returned is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no migrations, so this class adds no automatic upgrade steps regardless of the specs
   * passed in.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily built DAO.
   */
  public override fun quotaDao(): QuotaDao = _quotaDao.value
}
