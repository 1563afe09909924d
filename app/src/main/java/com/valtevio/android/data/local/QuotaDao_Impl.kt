/*
 * Stores and reads the app's endpoint configurations, their latest quota snapshots, auth sessions,
 * usage logs and quota history in a Room SQLite database, all through the QuotaDao interface. Each
 * entity type has an insert adapter that pairs an INSERT OR REPLACE statement with a bind method,
 * and every upsert method hands one of these adapters a connection from performSuspending.
 * One-shot reads and all UPDATE and DELETE statements also run through performSuspending. The
 * observe methods wrap the same row-to-entity mapping in createFlow, which re-runs the query
 * whenever a listed table changes. observeEndpointsWithSnapshots pairs each endpoint row with its
 * snapshot row through a second keyed lookup that fills an ArrayMap.
 */
package com.valtevio.android.data.local

import androidx.collection.ArrayMap
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
class QuotaDao_Impl(
  __db: RoomDatabase,
) : QuotaDao {
  /**
   * The database every method runs against. It is assigned only in the init block; the insert
   * adapters declared between here and there do not read it, so the order of initialisation is not
   * a problem.
   */
  private val __db: RoomDatabase

  /**
   * Writes one EndpointConfigEntity as a full row of endpoint_config. With OR REPLACE, a new row
   * that clashes with an existing one on a uniqueness constraint deletes the old row before
   * inserting, so one call covers both the first save and later edits.
   */
  private val __insertAdapterOfEndpointConfigEntity: EntityInsertAdapter<EndpointConfigEntity> =
      object : EntityInsertAdapter<EndpointConfigEntity>() {
    // The column list sets the placeholder positions 1 to 29 that bind fills in. A column added
    // here needs a matching `?` and a bind call at the same position, or values shift into the
    // wrong columns.
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `endpoint_config` (`id`,`name`,`url`,`apiKey`,`platformType`,`endpointMode`,`authMode`,`baseUrl`,`consoleUrl`,`loginUrl`,`authState`,`authSessionKey`,`detectedFeaturesJson`,`httpMethod`,`headersText`,`bodyTemplate`,`totalQuotaPath`,`remainingQuotaPath`,`dailyQuotaPath`,`logsArrayPath`,`logAmountPath`,`logModelPath`,`logTimePath`,`quotaAlertThresholdRatio`,`lastAlertBucketKey`,`isActive`,`lastRefreshAtEpochMillis`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds the entity's fields in the same order as the column list. Text fields go in as they
    // are, the ratio is widened to a double, the boolean becomes an integer, and
    // lastRefreshAtEpochMillis is the only field that can be bound as SQL NULL.
    override fun bind(statement: SQLiteStatement, entity: EndpointConfigEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.url)
      statement.bindText(4, entity.apiKey)
      statement.bindText(5, entity.platformType)
      statement.bindText(6, entity.endpointMode)
      statement.bindText(7, entity.authMode)
      statement.bindText(8, entity.baseUrl)
      statement.bindText(9, entity.consoleUrl)
      statement.bindText(10, entity.loginUrl)
      statement.bindText(11, entity.authState)
      statement.bindText(12, entity.authSessionKey)
      statement.bindText(13, entity.detectedFeaturesJson)
      statement.bindText(14, entity.httpMethod)
      statement.bindText(15, entity.headersText)
      statement.bindText(16, entity.bodyTemplate)
      statement.bindText(17, entity.totalQuotaPath)
      statement.bindText(18, entity.remainingQuotaPath)
      statement.bindText(19, entity.dailyQuotaPath)
      statement.bindText(20, entity.logsArrayPath)
      statement.bindText(21, entity.logAmountPath)
      statement.bindText(22, entity.logModelPath)
      statement.bindText(23, entity.logTimePath)
      // The Float ratio is stored as a REAL. It is read back with getDouble().toFloat(), which
      // returns the same Float. For example, 0.8f widens to 0.800000011920929 and narrows back to
      // 0.8f.
      statement.bindDouble(24, entity.quotaAlertThresholdRatio.toDouble())
      statement.bindText(25, entity.lastAlertBucketKey)
      // SQLite has no boolean type, so true is stored as 1 and false as 0. The read paths treat
      // any nonzero value as true, and the active-endpoint queries match isActive = 1 exactly.
      val _tmp: Int = if (entity.isActive) 1 else 0
      statement.bindLong(26, _tmp.toLong())
      // A null here means the endpoint has never been refreshed. It is stored as SQL NULL, not as
      // 0, so the read paths can hand back null through isNull instead of a timestamp at the
      // epoch.
      val _tmpLastRefreshAtEpochMillis: Long? = entity.lastRefreshAtEpochMillis
      if (_tmpLastRefreshAtEpochMillis == null) {
        statement.bindNull(27)
      } else {
        statement.bindLong(27, _tmpLastRefreshAtEpochMillis)
      }
      // Both timestamps are non-null longs. updatedAtEpochMillis drives the sort order in
      // observeEndpointsWithSnapshots and getAllEndpoints.
      statement.bindLong(28, entity.createdAtEpochMillis)
      statement.bindLong(29, entity.updatedAtEpochMillis)
    }
  }

  /**
   * Writes one QuotaSnapshotEntity into quota_snapshot. OR REPLACE lets each refresh overwrite the
   * stored snapshot for a key instead of failing on a constraint.
   */
  private val __insertAdapterOfQuotaSnapshotEntity: EntityInsertAdapter<QuotaSnapshotEntity> =
      object : EntityInsertAdapter<QuotaSnapshotEntity>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `quota_snapshot` (`endpointId`,`endpointName`,`totalQuota`,`remainingQuota`,`dailyQuota`,`quotaSource`,`isUnlimited`,`rawQuotaUnit`,`totalQuotaText`,`remainingQuotaText`,`dailyQuotaText`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    // Positions 1 to 12 follow the column list above. The three numeric quotas may be null, while
    // their text forms, the source and the unit are always bound as text.
    override fun bind(statement: SQLiteStatement, entity: QuotaSnapshotEntity) {
      statement.bindText(1, entity.endpointId)
      statement.bindText(2, entity.endpointName)
      // An unknown quota amount is stored as SQL NULL, not as 0.0. Readers can then tell "no
      // value" apart from "zero left", and observeSnapshot, getSnapshotByEndpointId,
      // getAllSnapshots and the relationship fetch all turn the NULL back into null.
      val _tmpTotalQuota: Double? = entity.totalQuota
      if (_tmpTotalQuota == null) {
        statement.bindNull(3)
      } else {
        statement.bindDouble(3, _tmpTotalQuota)
      }
      val _tmpRemainingQuota: Double? = entity.remainingQuota
      if (_tmpRemainingQuota == null) {
        statement.bindNull(4)
      } else {
        statement.bindDouble(4, _tmpRemainingQuota)
      }
      val _tmpDailyQuota: Double? = entity.dailyQuota
      if (_tmpDailyQuota == null) {
        statement.bindNull(5)
      } else {
        statement.bindDouble(5, _tmpDailyQuota)
      }
      statement.bindText(6, entity.quotaSource)
      // isUnlimited is stored as 1 or 0 and read back with `!= 0`.
      val _tmp: Int = if (entity.isUnlimited) 1 else 0
      statement.bindLong(7, _tmp.toLong())
      statement.bindText(8, entity.rawQuotaUnit)
      statement.bindText(9, entity.totalQuotaText)
      statement.bindText(10, entity.remainingQuotaText)
      statement.bindText(11, entity.dailyQuotaText)
      statement.bindLong(12, entity.updatedAtEpochMillis)
    }
  }

  /**
   * Writes one AuthSessionEntity into auth_session. OR REPLACE swaps in the new session row in
   * place of any row it clashes with.
   */
  private val __insertAdapterOfAuthSessionEntity: EntityInsertAdapter<AuthSessionEntity> =
      object : EntityInsertAdapter<AuthSessionEntity>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `auth_session` (`endpointId`,`sessionType`,`lastValidatedAtEpochMillis`,`expiresAtEpochMillis`,`hasCookie`,`hasUserToken`,`lastErrorMessage`) VALUES (?,?,?,?,?,?,?)"

    // The two timestamps can be null and are bound as SQL NULL in that case. The two flags become
    // 1 or 0, and lastErrorMessage is always bound as text.
    override fun bind(statement: SQLiteStatement, entity: AuthSessionEntity) {
      statement.bindText(1, entity.endpointId)
      statement.bindText(2, entity.sessionType)
      // A null validation time or expiry is stored as SQL NULL. getAuthSession reads it back as
      // null, not as 0.
      val _tmpLastValidatedAtEpochMillis: Long? = entity.lastValidatedAtEpochMillis
      if (_tmpLastValidatedAtEpochMillis == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, _tmpLastValidatedAtEpochMillis)
      }
      val _tmpExpiresAtEpochMillis: Long? = entity.expiresAtEpochMillis
      if (_tmpExpiresAtEpochMillis == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, _tmpExpiresAtEpochMillis)
      }
      // The two flags use separate temporaries, but both follow the same true→1, false→0 rule.
      val _tmp: Int = if (entity.hasCookie) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      val _tmp_1: Int = if (entity.hasUserToken) 1 else 0
      statement.bindLong(6, _tmp_1.toLong())
      statement.bindText(7, entity.lastErrorMessage)
    }
  }

  /**
   * Writes UsageLogEntity rows into usage_log. upsertLogs passes a whole list through this
   * adapter, so every row in one call shares a single statement.
   */
  private val __insertAdapterOfUsageLogEntity: EntityInsertAdapter<UsageLogEntity> =
      object : EntityInsertAdapter<UsageLogEntity>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `usage_log` (`endpointId`,`recordId`,`timestampEpochMillis`,`amount`,`amountText`,`modelName`,`rawTimeText`) VALUES (?,?,?,?,?,?,?)"

    // The timestamp and amount may be null, and each null is stored as SQL NULL. The raw amount
    // and time strings are kept alongside, so a row whose parsed values are null still holds its
    // source text.
    override fun bind(statement: SQLiteStatement, entity: UsageLogEntity) {
      statement.bindText(1, entity.endpointId)
      statement.bindText(2, entity.recordId)
      // A null timestamp sorts last in observeLogs, because SQLite treats NULL as smaller than any
      // number and that query sorts descending.
      val _tmpTimestampEpochMillis: Long? = entity.timestampEpochMillis
      if (_tmpTimestampEpochMillis == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, _tmpTimestampEpochMillis)
      }
      val _tmpAmount: Double? = entity.amount
      if (_tmpAmount == null) {
        statement.bindNull(4)
      } else {
        statement.bindDouble(4, _tmpAmount)
      }
      statement.bindText(5, entity.amountText)
      statement.bindText(6, entity.modelName)
      statement.bindText(7, entity.rawTimeText)
    }
  }

  /**
   * Writes one QuotaHistoryEntity into quota_history. Unlike usage_log, the timestamp here is a
   * non-null long, bound directly with bindLong.
   */
  private val __insertAdapterOfQuotaHistoryEntity: EntityInsertAdapter<QuotaHistoryEntity> =
      object : EntityInsertAdapter<QuotaHistoryEntity>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `quota_history` (`endpointId`,`timestampEpochMillis`,`totalQuota`,`remainingQuota`,`dailyQuota`) VALUES (?,?,?,?,?)"

    // The endpoint id and timestamp are always bound. The three quota amounts fall back to SQL
    // NULL when absent.
    override fun bind(statement: SQLiteStatement, entity: QuotaHistoryEntity) {
      statement.bindText(1, entity.endpointId)
      statement.bindLong(2, entity.timestampEpochMillis)
      val _tmpTotalQuota: Double? = entity.totalQuota
      if (_tmpTotalQuota == null) {
        statement.bindNull(3)
      } else {
        statement.bindDouble(3, _tmpTotalQuota)
      }
      val _tmpRemainingQuota: Double? = entity.remainingQuota
      if (_tmpRemainingQuota == null) {
        statement.bindNull(4)
      } else {
        statement.bindDouble(4, _tmpRemainingQuota)
      }
      val _tmpDailyQuota: Double? = entity.dailyQuota
      if (_tmpDailyQuota == null) {
        statement.bindNull(5)
      } else {
        statement.bindDouble(5, _tmpDailyQuota)
      }
    }
  }
  /**
   * Stores the constructor's database so the DAO methods can open connections through it.
   */
  init {
    this.__db = __db
  }

  /**
   * performSuspending(__db, false, true) runs the block on a writable connection inside a
   * transaction. A failed insert therefore leaves no partial row behind.
   */
  override suspend fun upsertEndpoint(endpoint: EndpointConfigEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEndpointConfigEntity.insert(_connection, endpoint)
  }

  /**
   * Saves or replaces a quota snapshot. Writing to quota_snapshot also makes observeSnapshot and
   * observeEndpointsWithSnapshots re-run, because both list this table in createFlow.
   */
  override suspend fun upsertSnapshot(snapshot: QuotaSnapshotEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuotaSnapshotEntity.insert(_connection, snapshot)
  }

  /**
   * Saves or replaces an auth session in its own write transaction. No observe method in this DAO
   * watches auth_session, so the change is only seen by the next getAuthSession call.
   */
  override suspend fun upsertAuthSession(session: AuthSessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAuthSessionEntity.insert(_connection, session)
  }

  /**
   * The list overload of insert writes each entity in order inside the one transaction opened
   * here. An empty list writes nothing, and a failure part-way through rolls back the rows already
   * written in this call.
   */
  override suspend fun upsertLogs(logs: List<UsageLogEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUsageLogEntity.insert(_connection, logs)
  }

  /**
   * Appends or replaces a single history point. observeQuotaHistory re-emits afterwards because it
   * watches quota_history.
   */
  override suspend fun upsertQuotaHistory(history: QuotaHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuotaHistoryEntity.insert(_connection, history)
  }

  /**
   * Returns every endpoint paired with its snapshot, or with null if it has none. The block first
   * collects the endpoint ids, then loads the matching snapshots in one keyed query, then walks
   * the endpoint rows again to build the pairs. An empty endpoint_config table emits an empty
   * list.
   */
  override fun observeEndpointsWithSnapshots(): Flow<List<EndpointWithSnapshot>> {
    // Active rows sort before inactive ones, then newest update first. Example: A (inactive, 300),
    // B (active, 100) and C (inactive, 200) come out as B, A, C. Only isActive = 1 counts as
    // active in the CASE, so any other value, such as 2, sorts with the inactive rows.
    val _sql: String = """
        |
        |        SELECT * FROM endpoint_config
        |        ORDER BY CASE WHEN isActive = 1 THEN 0 ELSE 1 END, updatedAtEpochMillis DESC
        |        
        """.trimMargin()
    // inTransaction is true here because two separate queries feed one result, so they must see
    // the same data. Both table names are listed, so a snapshot change re-emits the list even when
    // no endpoint row changed.
    return createFlow(__db, true, arrayOf("quota_snapshot", "endpoint_config")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // getColumnIndexOrThrow resolves each column by name once, before any row is read. If a
        // column is missing from the result, it throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "apiKey")
        val _columnIndexOfPlatformType: Int = getColumnIndexOrThrow(_stmt, "platformType")
        val _columnIndexOfEndpointMode: Int = getColumnIndexOrThrow(_stmt, "endpointMode")
        val _columnIndexOfAuthMode: Int = getColumnIndexOrThrow(_stmt, "authMode")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfConsoleUrl: Int = getColumnIndexOrThrow(_stmt, "consoleUrl")
        val _columnIndexOfLoginUrl: Int = getColumnIndexOrThrow(_stmt, "loginUrl")
        val _columnIndexOfAuthState: Int = getColumnIndexOrThrow(_stmt, "authState")
        val _columnIndexOfAuthSessionKey: Int = getColumnIndexOrThrow(_stmt, "authSessionKey")
        val _columnIndexOfDetectedFeaturesJson: Int = getColumnIndexOrThrow(_stmt, "detectedFeaturesJson")
        val _columnIndexOfHttpMethod: Int = getColumnIndexOrThrow(_stmt, "httpMethod")
        val _columnIndexOfHeadersText: Int = getColumnIndexOrThrow(_stmt, "headersText")
        val _columnIndexOfBodyTemplate: Int = getColumnIndexOrThrow(_stmt, "bodyTemplate")
        val _columnIndexOfTotalQuotaPath: Int = getColumnIndexOrThrow(_stmt, "totalQuotaPath")
        val _columnIndexOfRemainingQuotaPath: Int = getColumnIndexOrThrow(_stmt, "remainingQuotaPath")
        val _columnIndexOfDailyQuotaPath: Int = getColumnIndexOrThrow(_stmt, "dailyQuotaPath")
        val _columnIndexOfLogsArrayPath: Int = getColumnIndexOrThrow(_stmt, "logsArrayPath")
        val _columnIndexOfLogAmountPath: Int = getColumnIndexOrThrow(_stmt, "logAmountPath")
        val _columnIndexOfLogModelPath: Int = getColumnIndexOrThrow(_stmt, "logModelPath")
        val _columnIndexOfLogTimePath: Int = getColumnIndexOrThrow(_stmt, "logTimePath")
        val _columnIndexOfQuotaAlertThresholdRatio: Int = getColumnIndexOrThrow(_stmt, "quotaAlertThresholdRatio")
        val _columnIndexOfLastAlertBucketKey: Int = getColumnIndexOrThrow(_stmt, "lastAlertBucketKey")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfLastRefreshAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "lastRefreshAtEpochMillis")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // Maps endpoint id to snapshot. Each id starts with a null value, and the relationship
        // fetch replaces the null when a snapshot row is found.
        val _collectionSnapshot: ArrayMap<String, QuotaSnapshotEntity?> = ArrayMap<String, QuotaSnapshotEntity?>()
        // First pass: collect the ids only. The `!in` check keeps a single entry per id even if an
        // id were to appear twice.
        while (_stmt.step()) {
          val _key: String
          _key = _stmt.getText(_columnIndexOfId)
          if (_key !in _collectionSnapshot) {
            _collectionSnapshot.put(_key, null)
          }
        }
        // Rewinds the statement so the second loop can read the same rows from the start, without
        // preparing the query again.
        _stmt.reset()
        // Must run after the map is complete and before the second pass, because the pairs below
        // read snapshots out of this map.
        __fetchRelationshipquotaSnapshotAscomValtevioAndroidDataLocalQuotaSnapshotEntity(_connection, _collectionSnapshot)
        val _result: MutableList<EndpointWithSnapshot> = mutableListOf<EndpointWithSnapshot>()
        // Second pass: rebuild each endpoint row in full, in the same order as the ORDER BY above.
        while (_stmt.step()) {
          val _item: EndpointWithSnapshot
          val _tmpEndpoint: EndpointConfigEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpApiKey: String
          _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
          val _tmpPlatformType: String
          _tmpPlatformType = _stmt.getText(_columnIndexOfPlatformType)
          val _tmpEndpointMode: String
          _tmpEndpointMode = _stmt.getText(_columnIndexOfEndpointMode)
          val _tmpAuthMode: String
          _tmpAuthMode = _stmt.getText(_columnIndexOfAuthMode)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpConsoleUrl: String
          _tmpConsoleUrl = _stmt.getText(_columnIndexOfConsoleUrl)
          val _tmpLoginUrl: String
          _tmpLoginUrl = _stmt.getText(_columnIndexOfLoginUrl)
          val _tmpAuthState: String
          _tmpAuthState = _stmt.getText(_columnIndexOfAuthState)
          val _tmpAuthSessionKey: String
          _tmpAuthSessionKey = _stmt.getText(_columnIndexOfAuthSessionKey)
          val _tmpDetectedFeaturesJson: String
          _tmpDetectedFeaturesJson = _stmt.getText(_columnIndexOfDetectedFeaturesJson)
          val _tmpHttpMethod: String
          _tmpHttpMethod = _stmt.getText(_columnIndexOfHttpMethod)
          val _tmpHeadersText: String
          _tmpHeadersText = _stmt.getText(_columnIndexOfHeadersText)
          val _tmpBodyTemplate: String
          _tmpBodyTemplate = _stmt.getText(_columnIndexOfBodyTemplate)
          val _tmpTotalQuotaPath: String
          _tmpTotalQuotaPath = _stmt.getText(_columnIndexOfTotalQuotaPath)
          val _tmpRemainingQuotaPath: String
          _tmpRemainingQuotaPath = _stmt.getText(_columnIndexOfRemainingQuotaPath)
          val _tmpDailyQuotaPath: String
          _tmpDailyQuotaPath = _stmt.getText(_columnIndexOfDailyQuotaPath)
          val _tmpLogsArrayPath: String
          _tmpLogsArrayPath = _stmt.getText(_columnIndexOfLogsArrayPath)
          val _tmpLogAmountPath: String
          _tmpLogAmountPath = _stmt.getText(_columnIndexOfLogAmountPath)
          val _tmpLogModelPath: String
          _tmpLogModelPath = _stmt.getText(_columnIndexOfLogModelPath)
          val _tmpLogTimePath: String
          _tmpLogTimePath = _stmt.getText(_columnIndexOfLogTimePath)
          val _tmpQuotaAlertThresholdRatio: Float
          // The REAL column narrows back to Float to match the entity field written through
          // bindDouble.
          _tmpQuotaAlertThresholdRatio = _stmt.getDouble(_columnIndexOfQuotaAlertThresholdRatio).toFloat()
          val _tmpLastAlertBucketKey: String
          _tmpLastAlertBucketKey = _stmt.getText(_columnIndexOfLastAlertBucketKey)
          val _tmpIsActive: Boolean
          val _tmp: Int
          // Stored as 1 or 0. Any nonzero value reads as true.
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          // NULL in lastRefreshAtEpochMillis means never refreshed. isNull is checked first
          // because getLong would return 0 for a NULL column.
          val _tmpLastRefreshAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastRefreshAtEpochMillis)) {
            _tmpLastRefreshAtEpochMillis = null
          } else {
            _tmpLastRefreshAtEpochMillis = _stmt.getLong(_columnIndexOfLastRefreshAtEpochMillis)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _tmpEndpoint = EndpointConfigEntity(_tmpId,_tmpName,_tmpUrl,_tmpApiKey,_tmpPlatformType,_tmpEndpointMode,_tmpAuthMode,_tmpBaseUrl,_tmpConsoleUrl,_tmpLoginUrl,_tmpAuthState,_tmpAuthSessionKey,_tmpDetectedFeaturesJson,_tmpHttpMethod,_tmpHeadersText,_tmpBodyTemplate,_tmpTotalQuotaPath,_tmpRemainingQuotaPath,_tmpDailyQuotaPath,_tmpLogsArrayPath,_tmpLogAmountPath,_tmpLogModelPath,_tmpLogTimePath,_tmpQuotaAlertThresholdRatio,_tmpLastAlertBucketKey,_tmpIsActive,_tmpLastRefreshAtEpochMillis,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          val _tmpSnapshot: QuotaSnapshotEntity?
          val _key_1: String
          // ArrayMap.get returns null both when the id was never looked up and when no snapshot
          // row matched, so an endpoint without a snapshot is paired with null.
          _key_1 = _stmt.getText(_columnIndexOfId)
          _tmpSnapshot = _collectionSnapshot.get(_key_1)
          _item = EndpointWithSnapshot(_tmpEndpoint,_tmpSnapshot)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally closes the statement whether mapping succeeds or a column lookup throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the endpoint whose isActive is 1, or null when none is. If several rows are active,
   * LIMIT 1 without ORDER BY leaves SQLite to choose which one comes back; activateOnly leaves at
   * most one row active.
   */
  override fun observeActiveEndpoint(): Flow<EndpointConfigEntity?> {
    val _sql: String = "SELECT * FROM endpoint_config WHERE isActive = 1 LIMIT 1"
    // Watches only endpoint_config. A single query needs no transaction, so inTransaction is
    // false.
    return createFlow(__db, false, arrayOf("endpoint_config")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "apiKey")
        val _columnIndexOfPlatformType: Int = getColumnIndexOrThrow(_stmt, "platformType")
        val _columnIndexOfEndpointMode: Int = getColumnIndexOrThrow(_stmt, "endpointMode")
        val _columnIndexOfAuthMode: Int = getColumnIndexOrThrow(_stmt, "authMode")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfConsoleUrl: Int = getColumnIndexOrThrow(_stmt, "consoleUrl")
        val _columnIndexOfLoginUrl: Int = getColumnIndexOrThrow(_stmt, "loginUrl")
        val _columnIndexOfAuthState: Int = getColumnIndexOrThrow(_stmt, "authState")
        val _columnIndexOfAuthSessionKey: Int = getColumnIndexOrThrow(_stmt, "authSessionKey")
        val _columnIndexOfDetectedFeaturesJson: Int = getColumnIndexOrThrow(_stmt, "detectedFeaturesJson")
        val _columnIndexOfHttpMethod: Int = getColumnIndexOrThrow(_stmt, "httpMethod")
        val _columnIndexOfHeadersText: Int = getColumnIndexOrThrow(_stmt, "headersText")
        val _columnIndexOfBodyTemplate: Int = getColumnIndexOrThrow(_stmt, "bodyTemplate")
        val _columnIndexOfTotalQuotaPath: Int = getColumnIndexOrThrow(_stmt, "totalQuotaPath")
        val _columnIndexOfRemainingQuotaPath: Int = getColumnIndexOrThrow(_stmt, "remainingQuotaPath")
        val _columnIndexOfDailyQuotaPath: Int = getColumnIndexOrThrow(_stmt, "dailyQuotaPath")
        val _columnIndexOfLogsArrayPath: Int = getColumnIndexOrThrow(_stmt, "logsArrayPath")
        val _columnIndexOfLogAmountPath: Int = getColumnIndexOrThrow(_stmt, "logAmountPath")
        val _columnIndexOfLogModelPath: Int = getColumnIndexOrThrow(_stmt, "logModelPath")
        val _columnIndexOfLogTimePath: Int = getColumnIndexOrThrow(_stmt, "logTimePath")
        val _columnIndexOfQuotaAlertThresholdRatio: Int = getColumnIndexOrThrow(_stmt, "quotaAlertThresholdRatio")
        val _columnIndexOfLastAlertBucketKey: Int = getColumnIndexOrThrow(_stmt, "lastAlertBucketKey")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfLastRefreshAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "lastRefreshAtEpochMillis")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // At most one row is read because of LIMIT 1. step() returning false means no active row.
        val _result: EndpointConfigEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpApiKey: String
          _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
          val _tmpPlatformType: String
          _tmpPlatformType = _stmt.getText(_columnIndexOfPlatformType)
          val _tmpEndpointMode: String
          _tmpEndpointMode = _stmt.getText(_columnIndexOfEndpointMode)
          val _tmpAuthMode: String
          _tmpAuthMode = _stmt.getText(_columnIndexOfAuthMode)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpConsoleUrl: String
          _tmpConsoleUrl = _stmt.getText(_columnIndexOfConsoleUrl)
          val _tmpLoginUrl: String
          _tmpLoginUrl = _stmt.getText(_columnIndexOfLoginUrl)
          val _tmpAuthState: String
          _tmpAuthState = _stmt.getText(_columnIndexOfAuthState)
          val _tmpAuthSessionKey: String
          _tmpAuthSessionKey = _stmt.getText(_columnIndexOfAuthSessionKey)
          val _tmpDetectedFeaturesJson: String
          _tmpDetectedFeaturesJson = _stmt.getText(_columnIndexOfDetectedFeaturesJson)
          val _tmpHttpMethod: String
          _tmpHttpMethod = _stmt.getText(_columnIndexOfHttpMethod)
          val _tmpHeadersText: String
          _tmpHeadersText = _stmt.getText(_columnIndexOfHeadersText)
          val _tmpBodyTemplate: String
          _tmpBodyTemplate = _stmt.getText(_columnIndexOfBodyTemplate)
          val _tmpTotalQuotaPath: String
          _tmpTotalQuotaPath = _stmt.getText(_columnIndexOfTotalQuotaPath)
          val _tmpRemainingQuotaPath: String
          _tmpRemainingQuotaPath = _stmt.getText(_columnIndexOfRemainingQuotaPath)
          val _tmpDailyQuotaPath: String
          _tmpDailyQuotaPath = _stmt.getText(_columnIndexOfDailyQuotaPath)
          val _tmpLogsArrayPath: String
          _tmpLogsArrayPath = _stmt.getText(_columnIndexOfLogsArrayPath)
          val _tmpLogAmountPath: String
          _tmpLogAmountPath = _stmt.getText(_columnIndexOfLogAmountPath)
          val _tmpLogModelPath: String
          _tmpLogModelPath = _stmt.getText(_columnIndexOfLogModelPath)
          val _tmpLogTimePath: String
          _tmpLogTimePath = _stmt.getText(_columnIndexOfLogTimePath)
          val _tmpQuotaAlertThresholdRatio: Float
          _tmpQuotaAlertThresholdRatio = _stmt.getDouble(_columnIndexOfQuotaAlertThresholdRatio).toFloat()
          val _tmpLastAlertBucketKey: String
          _tmpLastAlertBucketKey = _stmt.getText(_columnIndexOfLastAlertBucketKey)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpLastRefreshAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastRefreshAtEpochMillis)) {
            _tmpLastRefreshAtEpochMillis = null
          } else {
            _tmpLastRefreshAtEpochMillis = _stmt.getLong(_columnIndexOfLastRefreshAtEpochMillis)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = EndpointConfigEntity(_tmpId,_tmpName,_tmpUrl,_tmpApiKey,_tmpPlatformType,_tmpEndpointMode,_tmpAuthMode,_tmpBaseUrl,_tmpConsoleUrl,_tmpLoginUrl,_tmpAuthState,_tmpAuthSessionKey,_tmpDetectedFeaturesJson,_tmpHttpMethod,_tmpHeadersText,_tmpBodyTemplate,_tmpTotalQuotaPath,_tmpRemainingQuotaPath,_tmpDailyQuotaPath,_tmpLogsArrayPath,_tmpLogAmountPath,_tmpLogModelPath,_tmpLogTimePath,_tmpQuotaAlertThresholdRatio,_tmpLastAlertBucketKey,_tmpIsActive,_tmpLastRefreshAtEpochMillis,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          // No active endpoint: the flow emits null instead of throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the snapshot stored for one endpoint id, or null when none exists. The flow re-queries
   * on any write to quota_snapshot, including writes for other endpoints, and re-emits the same
   * value in that case.
   */
  override fun observeSnapshot(endpointId: String): Flow<QuotaSnapshotEntity?> {
    val _sql: String = "SELECT * FROM quota_snapshot WHERE endpointId = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("quota_snapshot")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The endpoint id fills the single `?` at position 1. It is bound inside the block, so
        // each re-run of the flow binds it again on a fresh statement.
        _stmt.bindText(_argIndex, endpointId)
        val _columnIndexOfEndpointId: Int = getColumnIndexOrThrow(_stmt, "endpointId")
        val _columnIndexOfEndpointName: Int = getColumnIndexOrThrow(_stmt, "endpointName")
        val _columnIndexOfTotalQuota: Int = getColumnIndexOrThrow(_stmt, "totalQuota")
        val _columnIndexOfRemainingQuota: Int = getColumnIndexOrThrow(_stmt, "remainingQuota")
        val _columnIndexOfDailyQuota: Int = getColumnIndexOrThrow(_stmt, "dailyQuota")
        val _columnIndexOfQuotaSource: Int = getColumnIndexOrThrow(_stmt, "quotaSource")
        val _columnIndexOfIsUnlimited: Int = getColumnIndexOrThrow(_stmt, "isUnlimited")
        val _columnIndexOfRawQuotaUnit: Int = getColumnIndexOrThrow(_stmt, "rawQuotaUnit")
        val _columnIndexOfTotalQuotaText: Int = getColumnIndexOrThrow(_stmt, "totalQuotaText")
        val _columnIndexOfRemainingQuotaText: Int = getColumnIndexOrThrow(_stmt, "remainingQuotaText")
        val _columnIndexOfDailyQuotaText: Int = getColumnIndexOrThrow(_stmt, "dailyQuotaText")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // LIMIT 1 means only the first matching row is mapped. No row gives null.
        val _result: QuotaSnapshotEntity?
        if (_stmt.step()) {
          val _tmpEndpointId: String
          _tmpEndpointId = _stmt.getText(_columnIndexOfEndpointId)
          val _tmpEndpointName: String
          _tmpEndpointName = _stmt.getText(_columnIndexOfEndpointName)
          val _tmpTotalQuota: Double?
          if (_stmt.isNull(_columnIndexOfTotalQuota)) {
            _tmpTotalQuota = null
          } else {
            _tmpTotalQuota = _stmt.getDouble(_columnIndexOfTotalQuota)
          }
          val _tmpRemainingQuota: Double?
          if (_stmt.isNull(_columnIndexOfRemainingQuota)) {
            _tmpRemainingQuota = null
          } else {
            _tmpRemainingQuota = _stmt.getDouble(_columnIndexOfRemainingQuota)
          }
          val _tmpDailyQuota: Double?
          if (_stmt.isNull(_columnIndexOfDailyQuota)) {
            _tmpDailyQuota = null
          } else {
            _tmpDailyQuota = _stmt.getDouble(_columnIndexOfDailyQuota)
          }
          val _tmpQuotaSource: String
          _tmpQuotaSource = _stmt.getText(_columnIndexOfQuotaSource)
          val _tmpIsUnlimited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUnlimited).toInt()
          _tmpIsUnlimited = _tmp != 0
          val _tmpRawQuotaUnit: String
          _tmpRawQuotaUnit = _stmt.getText(_columnIndexOfRawQuotaUnit)
          val _tmpTotalQuotaText: String
          _tmpTotalQuotaText = _stmt.getText(_columnIndexOfTotalQuotaText)
          val _tmpRemainingQuotaText: String
          _tmpRemainingQuotaText = _stmt.getText(_columnIndexOfRemainingQuotaText)
          val _tmpDailyQuotaText: String
          _tmpDailyQuotaText = _stmt.getText(_columnIndexOfDailyQuotaText)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = QuotaSnapshotEntity(_tmpEndpointId,_tmpEndpointName,_tmpTotalQuota,_tmpRemainingQuota,_tmpDailyQuota,_tmpQuotaSource,_tmpIsUnlimited,_tmpRawQuotaUnit,_tmpTotalQuotaText,_tmpRemainingQuotaText,_tmpDailyQuotaText,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all usage log rows for one endpoint, newest first. The list is empty when the endpoint
   * has no logs.
   */
  override fun observeLogs(endpointId: String): Flow<List<UsageLogEntity>> {
    // Rows with equal timestamps are ordered by recordId, compared as text if it is stored as
    // text, so "9" sorts before "10" in descending order. Rows with a NULL timestamp come after
    // every timed row.
    val _sql: String = """
        |
        |        SELECT * FROM usage_log
        |        WHERE endpointId = ?
        |        ORDER BY timestampEpochMillis DESC, recordId DESC
        |        
        """.trimMargin()
    // Only usage_log is watched, so upsertLogs and deleteLogsForEndpoint both make this flow emit
    // again.
    return createFlow(__db, false, arrayOf("usage_log")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, endpointId)
        val _columnIndexOfEndpointId: Int = getColumnIndexOrThrow(_stmt, "endpointId")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfTimestampEpochMillis: Int = getColumnIndexOrThrow(_stmt, "timestampEpochMillis")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfAmountText: Int = getColumnIndexOrThrow(_stmt, "amountText")
        val _columnIndexOfModelName: Int = getColumnIndexOrThrow(_stmt, "modelName")
        val _columnIndexOfRawTimeText: Int = getColumnIndexOrThrow(_stmt, "rawTimeText")
        val _result: MutableList<UsageLogEntity> = mutableListOf<UsageLogEntity>()
        while (_stmt.step()) {
          val _item: UsageLogEntity
          val _tmpEndpointId: String
          _tmpEndpointId = _stmt.getText(_columnIndexOfEndpointId)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          // The timestamp can be NULL here, unlike quota_history. The null is passed on to the
          // entity unchanged.
          val _tmpTimestampEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfTimestampEpochMillis)) {
            _tmpTimestampEpochMillis = null
          } else {
            _tmpTimestampEpochMillis = _stmt.getLong(_columnIndexOfTimestampEpochMillis)
          }
          val _tmpAmount: Double?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmpAmount = null
          } else {
            _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          }
          val _tmpAmountText: String
          _tmpAmountText = _stmt.getText(_columnIndexOfAmountText)
          val _tmpModelName: String
          _tmpModelName = _stmt.getText(_columnIndexOfModelName)
          val _tmpRawTimeText: String
          _tmpRawTimeText = _stmt.getText(_columnIndexOfRawTimeText)
          _item = UsageLogEntity(_tmpEndpointId,_tmpRecordId,_tmpTimestampEpochMillis,_tmpAmount,_tmpAmountText,_tmpModelName,_tmpRawTimeText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the history points for one endpoint with the most recent timestamp first. The list is
   * empty when nothing is recorded.
   */
  override fun observeQuotaHistory(endpointId: String): Flow<List<QuotaHistoryEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM quota_history
        |        WHERE endpointId = ?
        |        ORDER BY timestampEpochMillis DESC
        |        
        """.trimMargin()
    // Re-runs on any write to quota_history, such as upsertQuotaHistory or
    // deleteQuotaHistoryForEndpoint.
    return createFlow(__db, false, arrayOf("quota_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, endpointId)
        val _columnIndexOfEndpointId: Int = getColumnIndexOrThrow(_stmt, "endpointId")
        val _columnIndexOfTimestampEpochMillis: Int = getColumnIndexOrThrow(_stmt, "timestampEpochMillis")
        val _columnIndexOfTotalQuota: Int = getColumnIndexOrThrow(_stmt, "totalQuota")
        val _columnIndexOfRemainingQuota: Int = getColumnIndexOrThrow(_stmt, "remainingQuota")
        val _columnIndexOfDailyQuota: Int = getColumnIndexOrThrow(_stmt, "dailyQuota")
        val _result: MutableList<QuotaHistoryEntity> = mutableListOf<QuotaHistoryEntity>()
        while (_stmt.step()) {
          val _item: QuotaHistoryEntity
          val _tmpEndpointId: String
          _tmpEndpointId = _stmt.getText(_columnIndexOfEndpointId)
          // Read with getLong and no null check, because the insert adapter always binds a
          // non-null timestamp for this table.
          val _tmpTimestampEpochMillis: Long
          _tmpTimestampEpochMillis = _stmt.getLong(_columnIndexOfTimestampEpochMillis)
          val _tmpTotalQuota: Double?
          if (_stmt.isNull(_columnIndexOfTotalQuota)) {
            _tmpTotalQuota = null
          } else {
            _tmpTotalQuota = _stmt.getDouble(_columnIndexOfTotalQuota)
          }
          val _tmpRemainingQuota: Double?
          if (_stmt.isNull(_columnIndexOfRemainingQuota)) {
            _tmpRemainingQuota = null
          } else {
            _tmpRemainingQuota = _stmt.getDouble(_columnIndexOfRemainingQuota)
          }
          val _tmpDailyQuota: Double?
          if (_stmt.isNull(_columnIndexOfDailyQuota)) {
            _tmpDailyQuota = null
          } else {
            _tmpDailyQuota = _stmt.getDouble(_columnIndexOfDailyQuota)
          }
          _item = QuotaHistoryEntity(_tmpEndpointId,_tmpTimestampEpochMillis,_tmpTotalQuota,_tmpRemainingQuota,_tmpDailyQuota)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every endpoint, newest update first. Unlike observeEndpointsWithSnapshots, it
   * does not put the active row first and loads no snapshots.
   */
  override suspend fun getAllEndpoints(): List<EndpointConfigEntity> {
    val _sql: String = "SELECT * FROM endpoint_config ORDER BY updatedAtEpochMillis DESC"
    // performSuspending(__db, true, false) takes a read-only connection and opens no transaction,
    // which is enough for one SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "apiKey")
        val _columnIndexOfPlatformType: Int = getColumnIndexOrThrow(_stmt, "platformType")
        val _columnIndexOfEndpointMode: Int = getColumnIndexOrThrow(_stmt, "endpointMode")
        val _columnIndexOfAuthMode: Int = getColumnIndexOrThrow(_stmt, "authMode")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfConsoleUrl: Int = getColumnIndexOrThrow(_stmt, "consoleUrl")
        val _columnIndexOfLoginUrl: Int = getColumnIndexOrThrow(_stmt, "loginUrl")
        val _columnIndexOfAuthState: Int = getColumnIndexOrThrow(_stmt, "authState")
        val _columnIndexOfAuthSessionKey: Int = getColumnIndexOrThrow(_stmt, "authSessionKey")
        val _columnIndexOfDetectedFeaturesJson: Int = getColumnIndexOrThrow(_stmt, "detectedFeaturesJson")
        val _columnIndexOfHttpMethod: Int = getColumnIndexOrThrow(_stmt, "httpMethod")
        val _columnIndexOfHeadersText: Int = getColumnIndexOrThrow(_stmt, "headersText")
        val _columnIndexOfBodyTemplate: Int = getColumnIndexOrThrow(_stmt, "bodyTemplate")
        val _columnIndexOfTotalQuotaPath: Int = getColumnIndexOrThrow(_stmt, "totalQuotaPath")
        val _columnIndexOfRemainingQuotaPath: Int = getColumnIndexOrThrow(_stmt, "remainingQuotaPath")
        val _columnIndexOfDailyQuotaPath: Int = getColumnIndexOrThrow(_stmt, "dailyQuotaPath")
        val _columnIndexOfLogsArrayPath: Int = getColumnIndexOrThrow(_stmt, "logsArrayPath")
        val _columnIndexOfLogAmountPath: Int = getColumnIndexOrThrow(_stmt, "logAmountPath")
        val _columnIndexOfLogModelPath: Int = getColumnIndexOrThrow(_stmt, "logModelPath")
        val _columnIndexOfLogTimePath: Int = getColumnIndexOrThrow(_stmt, "logTimePath")
        val _columnIndexOfQuotaAlertThresholdRatio: Int = getColumnIndexOrThrow(_stmt, "quotaAlertThresholdRatio")
        val _columnIndexOfLastAlertBucketKey: Int = getColumnIndexOrThrow(_stmt, "lastAlertBucketKey")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfLastRefreshAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "lastRefreshAtEpochMillis")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // Rows are appended in cursor order, so the list keeps the updatedAtEpochMillis DESC
        // order. An empty table gives an empty list, not null.
        val _result: MutableList<EndpointConfigEntity> = mutableListOf<EndpointConfigEntity>()
        while (_stmt.step()) {
          val _item: EndpointConfigEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpApiKey: String
          _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
          val _tmpPlatformType: String
          _tmpPlatformType = _stmt.getText(_columnIndexOfPlatformType)
          val _tmpEndpointMode: String
          _tmpEndpointMode = _stmt.getText(_columnIndexOfEndpointMode)
          val _tmpAuthMode: String
          _tmpAuthMode = _stmt.getText(_columnIndexOfAuthMode)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpConsoleUrl: String
          _tmpConsoleUrl = _stmt.getText(_columnIndexOfConsoleUrl)
          val _tmpLoginUrl: String
          _tmpLoginUrl = _stmt.getText(_columnIndexOfLoginUrl)
          val _tmpAuthState: String
          _tmpAuthState = _stmt.getText(_columnIndexOfAuthState)
          val _tmpAuthSessionKey: String
          _tmpAuthSessionKey = _stmt.getText(_columnIndexOfAuthSessionKey)
          val _tmpDetectedFeaturesJson: String
          _tmpDetectedFeaturesJson = _stmt.getText(_columnIndexOfDetectedFeaturesJson)
          val _tmpHttpMethod: String
          _tmpHttpMethod = _stmt.getText(_columnIndexOfHttpMethod)
          val _tmpHeadersText: String
          _tmpHeadersText = _stmt.getText(_columnIndexOfHeadersText)
          val _tmpBodyTemplate: String
          _tmpBodyTemplate = _stmt.getText(_columnIndexOfBodyTemplate)
          val _tmpTotalQuotaPath: String
          _tmpTotalQuotaPath = _stmt.getText(_columnIndexOfTotalQuotaPath)
          val _tmpRemainingQuotaPath: String
          _tmpRemainingQuotaPath = _stmt.getText(_columnIndexOfRemainingQuotaPath)
          val _tmpDailyQuotaPath: String
          _tmpDailyQuotaPath = _stmt.getText(_columnIndexOfDailyQuotaPath)
          val _tmpLogsArrayPath: String
          _tmpLogsArrayPath = _stmt.getText(_columnIndexOfLogsArrayPath)
          val _tmpLogAmountPath: String
          _tmpLogAmountPath = _stmt.getText(_columnIndexOfLogAmountPath)
          val _tmpLogModelPath: String
          _tmpLogModelPath = _stmt.getText(_columnIndexOfLogModelPath)
          val _tmpLogTimePath: String
          _tmpLogTimePath = _stmt.getText(_columnIndexOfLogTimePath)
          val _tmpQuotaAlertThresholdRatio: Float
          _tmpQuotaAlertThresholdRatio = _stmt.getDouble(_columnIndexOfQuotaAlertThresholdRatio).toFloat()
          val _tmpLastAlertBucketKey: String
          _tmpLastAlertBucketKey = _stmt.getText(_columnIndexOfLastAlertBucketKey)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpLastRefreshAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastRefreshAtEpochMillis)) {
            _tmpLastRefreshAtEpochMillis = null
          } else {
            _tmpLastRefreshAtEpochMillis = _stmt.getLong(_columnIndexOfLastRefreshAtEpochMillis)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = EndpointConfigEntity(_tmpId,_tmpName,_tmpUrl,_tmpApiKey,_tmpPlatformType,_tmpEndpointMode,_tmpAuthMode,_tmpBaseUrl,_tmpConsoleUrl,_tmpLoginUrl,_tmpAuthState,_tmpAuthSessionKey,_tmpDetectedFeaturesJson,_tmpHttpMethod,_tmpHeadersText,_tmpBodyTemplate,_tmpTotalQuotaPath,_tmpRemainingQuotaPath,_tmpDailyQuotaPath,_tmpLogsArrayPath,_tmpLogAmountPath,_tmpLogModelPath,_tmpLogTimePath,_tmpQuotaAlertThresholdRatio,_tmpLastAlertBucketKey,_tmpIsActive,_tmpLastRefreshAtEpochMillis,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one endpoint by id and returns null if no row has that id.
   */
  override suspend fun getEndpointById(endpointId: String): EndpointConfigEntity? {
    val _sql: String = "SELECT * FROM endpoint_config WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as text at position 1 and compared with `=`, so it must match exactly.
        _stmt.bindText(_argIndex, endpointId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "apiKey")
        val _columnIndexOfPlatformType: Int = getColumnIndexOrThrow(_stmt, "platformType")
        val _columnIndexOfEndpointMode: Int = getColumnIndexOrThrow(_stmt, "endpointMode")
        val _columnIndexOfAuthMode: Int = getColumnIndexOrThrow(_stmt, "authMode")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfConsoleUrl: Int = getColumnIndexOrThrow(_stmt, "consoleUrl")
        val _columnIndexOfLoginUrl: Int = getColumnIndexOrThrow(_stmt, "loginUrl")
        val _columnIndexOfAuthState: Int = getColumnIndexOrThrow(_stmt, "authState")
        val _columnIndexOfAuthSessionKey: Int = getColumnIndexOrThrow(_stmt, "authSessionKey")
        val _columnIndexOfDetectedFeaturesJson: Int = getColumnIndexOrThrow(_stmt, "detectedFeaturesJson")
        val _columnIndexOfHttpMethod: Int = getColumnIndexOrThrow(_stmt, "httpMethod")
        val _columnIndexOfHeadersText: Int = getColumnIndexOrThrow(_stmt, "headersText")
        val _columnIndexOfBodyTemplate: Int = getColumnIndexOrThrow(_stmt, "bodyTemplate")
        val _columnIndexOfTotalQuotaPath: Int = getColumnIndexOrThrow(_stmt, "totalQuotaPath")
        val _columnIndexOfRemainingQuotaPath: Int = getColumnIndexOrThrow(_stmt, "remainingQuotaPath")
        val _columnIndexOfDailyQuotaPath: Int = getColumnIndexOrThrow(_stmt, "dailyQuotaPath")
        val _columnIndexOfLogsArrayPath: Int = getColumnIndexOrThrow(_stmt, "logsArrayPath")
        val _columnIndexOfLogAmountPath: Int = getColumnIndexOrThrow(_stmt, "logAmountPath")
        val _columnIndexOfLogModelPath: Int = getColumnIndexOrThrow(_stmt, "logModelPath")
        val _columnIndexOfLogTimePath: Int = getColumnIndexOrThrow(_stmt, "logTimePath")
        val _columnIndexOfQuotaAlertThresholdRatio: Int = getColumnIndexOrThrow(_stmt, "quotaAlertThresholdRatio")
        val _columnIndexOfLastAlertBucketKey: Int = getColumnIndexOrThrow(_stmt, "lastAlertBucketKey")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfLastRefreshAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "lastRefreshAtEpochMillis")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // LIMIT 1 maps at most one row. When step() returns false, the result is null.
        val _result: EndpointConfigEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpApiKey: String
          _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
          val _tmpPlatformType: String
          _tmpPlatformType = _stmt.getText(_columnIndexOfPlatformType)
          val _tmpEndpointMode: String
          _tmpEndpointMode = _stmt.getText(_columnIndexOfEndpointMode)
          val _tmpAuthMode: String
          _tmpAuthMode = _stmt.getText(_columnIndexOfAuthMode)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpConsoleUrl: String
          _tmpConsoleUrl = _stmt.getText(_columnIndexOfConsoleUrl)
          val _tmpLoginUrl: String
          _tmpLoginUrl = _stmt.getText(_columnIndexOfLoginUrl)
          val _tmpAuthState: String
          _tmpAuthState = _stmt.getText(_columnIndexOfAuthState)
          val _tmpAuthSessionKey: String
          _tmpAuthSessionKey = _stmt.getText(_columnIndexOfAuthSessionKey)
          val _tmpDetectedFeaturesJson: String
          _tmpDetectedFeaturesJson = _stmt.getText(_columnIndexOfDetectedFeaturesJson)
          val _tmpHttpMethod: String
          _tmpHttpMethod = _stmt.getText(_columnIndexOfHttpMethod)
          val _tmpHeadersText: String
          _tmpHeadersText = _stmt.getText(_columnIndexOfHeadersText)
          val _tmpBodyTemplate: String
          _tmpBodyTemplate = _stmt.getText(_columnIndexOfBodyTemplate)
          val _tmpTotalQuotaPath: String
          _tmpTotalQuotaPath = _stmt.getText(_columnIndexOfTotalQuotaPath)
          val _tmpRemainingQuotaPath: String
          _tmpRemainingQuotaPath = _stmt.getText(_columnIndexOfRemainingQuotaPath)
          val _tmpDailyQuotaPath: String
          _tmpDailyQuotaPath = _stmt.getText(_columnIndexOfDailyQuotaPath)
          val _tmpLogsArrayPath: String
          _tmpLogsArrayPath = _stmt.getText(_columnIndexOfLogsArrayPath)
          val _tmpLogAmountPath: String
          _tmpLogAmountPath = _stmt.getText(_columnIndexOfLogAmountPath)
          val _tmpLogModelPath: String
          _tmpLogModelPath = _stmt.getText(_columnIndexOfLogModelPath)
          val _tmpLogTimePath: String
          _tmpLogTimePath = _stmt.getText(_columnIndexOfLogTimePath)
          val _tmpQuotaAlertThresholdRatio: Float
          _tmpQuotaAlertThresholdRatio = _stmt.getDouble(_columnIndexOfQuotaAlertThresholdRatio).toFloat()
          val _tmpLastAlertBucketKey: String
          _tmpLastAlertBucketKey = _stmt.getText(_columnIndexOfLastAlertBucketKey)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpLastRefreshAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastRefreshAtEpochMillis)) {
            _tmpLastRefreshAtEpochMillis = null
          } else {
            _tmpLastRefreshAtEpochMillis = _stmt.getLong(_columnIndexOfLastRefreshAtEpochMillis)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = EndpointConfigEntity(_tmpId,_tmpName,_tmpUrl,_tmpApiKey,_tmpPlatformType,_tmpEndpointMode,_tmpAuthMode,_tmpBaseUrl,_tmpConsoleUrl,_tmpLoginUrl,_tmpAuthState,_tmpAuthSessionKey,_tmpDetectedFeaturesJson,_tmpHttpMethod,_tmpHeadersText,_tmpBodyTemplate,_tmpTotalQuotaPath,_tmpRemainingQuotaPath,_tmpDailyQuotaPath,_tmpLogsArrayPath,_tmpLogAmountPath,_tmpLogModelPath,_tmpLogTimePath,_tmpQuotaAlertThresholdRatio,_tmpLastAlertBucketKey,_tmpIsActive,_tmpLastRefreshAtEpochMillis,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeActiveEndpoint, running the same query. It returns null when no row
   * has isActive = 1, and the same row-choice rule applies when several do.
   */
  override suspend fun getActiveEndpoint(): EndpointConfigEntity? {
    val _sql: String = "SELECT * FROM endpoint_config WHERE isActive = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "apiKey")
        val _columnIndexOfPlatformType: Int = getColumnIndexOrThrow(_stmt, "platformType")
        val _columnIndexOfEndpointMode: Int = getColumnIndexOrThrow(_stmt, "endpointMode")
        val _columnIndexOfAuthMode: Int = getColumnIndexOrThrow(_stmt, "authMode")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfConsoleUrl: Int = getColumnIndexOrThrow(_stmt, "consoleUrl")
        val _columnIndexOfLoginUrl: Int = getColumnIndexOrThrow(_stmt, "loginUrl")
        val _columnIndexOfAuthState: Int = getColumnIndexOrThrow(_stmt, "authState")
        val _columnIndexOfAuthSessionKey: Int = getColumnIndexOrThrow(_stmt, "authSessionKey")
        val _columnIndexOfDetectedFeaturesJson: Int = getColumnIndexOrThrow(_stmt, "detectedFeaturesJson")
        val _columnIndexOfHttpMethod: Int = getColumnIndexOrThrow(_stmt, "httpMethod")
        val _columnIndexOfHeadersText: Int = getColumnIndexOrThrow(_stmt, "headersText")
        val _columnIndexOfBodyTemplate: Int = getColumnIndexOrThrow(_stmt, "bodyTemplate")
        val _columnIndexOfTotalQuotaPath: Int = getColumnIndexOrThrow(_stmt, "totalQuotaPath")
        val _columnIndexOfRemainingQuotaPath: Int = getColumnIndexOrThrow(_stmt, "remainingQuotaPath")
        val _columnIndexOfDailyQuotaPath: Int = getColumnIndexOrThrow(_stmt, "dailyQuotaPath")
        val _columnIndexOfLogsArrayPath: Int = getColumnIndexOrThrow(_stmt, "logsArrayPath")
        val _columnIndexOfLogAmountPath: Int = getColumnIndexOrThrow(_stmt, "logAmountPath")
        val _columnIndexOfLogModelPath: Int = getColumnIndexOrThrow(_stmt, "logModelPath")
        val _columnIndexOfLogTimePath: Int = getColumnIndexOrThrow(_stmt, "logTimePath")
        val _columnIndexOfQuotaAlertThresholdRatio: Int = getColumnIndexOrThrow(_stmt, "quotaAlertThresholdRatio")
        val _columnIndexOfLastAlertBucketKey: Int = getColumnIndexOrThrow(_stmt, "lastAlertBucketKey")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfLastRefreshAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "lastRefreshAtEpochMillis")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // Maps only the first active row. Any further active rows are never read.
        val _result: EndpointConfigEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpApiKey: String
          _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
          val _tmpPlatformType: String
          _tmpPlatformType = _stmt.getText(_columnIndexOfPlatformType)
          val _tmpEndpointMode: String
          _tmpEndpointMode = _stmt.getText(_columnIndexOfEndpointMode)
          val _tmpAuthMode: String
          _tmpAuthMode = _stmt.getText(_columnIndexOfAuthMode)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpConsoleUrl: String
          _tmpConsoleUrl = _stmt.getText(_columnIndexOfConsoleUrl)
          val _tmpLoginUrl: String
          _tmpLoginUrl = _stmt.getText(_columnIndexOfLoginUrl)
          val _tmpAuthState: String
          _tmpAuthState = _stmt.getText(_columnIndexOfAuthState)
          val _tmpAuthSessionKey: String
          _tmpAuthSessionKey = _stmt.getText(_columnIndexOfAuthSessionKey)
          val _tmpDetectedFeaturesJson: String
          _tmpDetectedFeaturesJson = _stmt.getText(_columnIndexOfDetectedFeaturesJson)
          val _tmpHttpMethod: String
          _tmpHttpMethod = _stmt.getText(_columnIndexOfHttpMethod)
          val _tmpHeadersText: String
          _tmpHeadersText = _stmt.getText(_columnIndexOfHeadersText)
          val _tmpBodyTemplate: String
          _tmpBodyTemplate = _stmt.getText(_columnIndexOfBodyTemplate)
          val _tmpTotalQuotaPath: String
          _tmpTotalQuotaPath = _stmt.getText(_columnIndexOfTotalQuotaPath)
          val _tmpRemainingQuotaPath: String
          _tmpRemainingQuotaPath = _stmt.getText(_columnIndexOfRemainingQuotaPath)
          val _tmpDailyQuotaPath: String
          _tmpDailyQuotaPath = _stmt.getText(_columnIndexOfDailyQuotaPath)
          val _tmpLogsArrayPath: String
          _tmpLogsArrayPath = _stmt.getText(_columnIndexOfLogsArrayPath)
          val _tmpLogAmountPath: String
          _tmpLogAmountPath = _stmt.getText(_columnIndexOfLogAmountPath)
          val _tmpLogModelPath: String
          _tmpLogModelPath = _stmt.getText(_columnIndexOfLogModelPath)
          val _tmpLogTimePath: String
          _tmpLogTimePath = _stmt.getText(_columnIndexOfLogTimePath)
          val _tmpQuotaAlertThresholdRatio: Float
          _tmpQuotaAlertThresholdRatio = _stmt.getDouble(_columnIndexOfQuotaAlertThresholdRatio).toFloat()
          val _tmpLastAlertBucketKey: String
          _tmpLastAlertBucketKey = _stmt.getText(_columnIndexOfLastAlertBucketKey)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpLastRefreshAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastRefreshAtEpochMillis)) {
            _tmpLastRefreshAtEpochMillis = null
          } else {
            _tmpLastRefreshAtEpochMillis = _stmt.getLong(_columnIndexOfLastRefreshAtEpochMillis)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = EndpointConfigEntity(_tmpId,_tmpName,_tmpUrl,_tmpApiKey,_tmpPlatformType,_tmpEndpointMode,_tmpAuthMode,_tmpBaseUrl,_tmpConsoleUrl,_tmpLoginUrl,_tmpAuthState,_tmpAuthSessionKey,_tmpDetectedFeaturesJson,_tmpHttpMethod,_tmpHeadersText,_tmpBodyTemplate,_tmpTotalQuotaPath,_tmpRemainingQuotaPath,_tmpDailyQuotaPath,_tmpLogsArrayPath,_tmpLogAmountPath,_tmpLogModelPath,_tmpLogTimePath,_tmpQuotaAlertThresholdRatio,_tmpLastAlertBucketKey,_tmpIsActive,_tmpLastRefreshAtEpochMillis,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeSnapshot. It returns the first snapshot row for the id, or null.
   */
  override suspend fun getSnapshotByEndpointId(endpointId: String): QuotaSnapshotEntity? {
    val _sql: String = "SELECT * FROM quota_snapshot WHERE endpointId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, endpointId)
        val _columnIndexOfEndpointId: Int = getColumnIndexOrThrow(_stmt, "endpointId")
        val _columnIndexOfEndpointName: Int = getColumnIndexOrThrow(_stmt, "endpointName")
        val _columnIndexOfTotalQuota: Int = getColumnIndexOrThrow(_stmt, "totalQuota")
        val _columnIndexOfRemainingQuota: Int = getColumnIndexOrThrow(_stmt, "remainingQuota")
        val _columnIndexOfDailyQuota: Int = getColumnIndexOrThrow(_stmt, "dailyQuota")
        val _columnIndexOfQuotaSource: Int = getColumnIndexOrThrow(_stmt, "quotaSource")
        val _columnIndexOfIsUnlimited: Int = getColumnIndexOrThrow(_stmt, "isUnlimited")
        val _columnIndexOfRawQuotaUnit: Int = getColumnIndexOrThrow(_stmt, "rawQuotaUnit")
        val _columnIndexOfTotalQuotaText: Int = getColumnIndexOrThrow(_stmt, "totalQuotaText")
        val _columnIndexOfRemainingQuotaText: Int = getColumnIndexOrThrow(_stmt, "remainingQuotaText")
        val _columnIndexOfDailyQuotaText: Int = getColumnIndexOrThrow(_stmt, "dailyQuotaText")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // Null quota columns stay null, and isUnlimited is read as nonzero → true.
        val _result: QuotaSnapshotEntity?
        if (_stmt.step()) {
          val _tmpEndpointId: String
          _tmpEndpointId = _stmt.getText(_columnIndexOfEndpointId)
          val _tmpEndpointName: String
          _tmpEndpointName = _stmt.getText(_columnIndexOfEndpointName)
          val _tmpTotalQuota: Double?
          if (_stmt.isNull(_columnIndexOfTotalQuota)) {
            _tmpTotalQuota = null
          } else {
            _tmpTotalQuota = _stmt.getDouble(_columnIndexOfTotalQuota)
          }
          val _tmpRemainingQuota: Double?
          if (_stmt.isNull(_columnIndexOfRemainingQuota)) {
            _tmpRemainingQuota = null
          } else {
            _tmpRemainingQuota = _stmt.getDouble(_columnIndexOfRemainingQuota)
          }
          val _tmpDailyQuota: Double?
          if (_stmt.isNull(_columnIndexOfDailyQuota)) {
            _tmpDailyQuota = null
          } else {
            _tmpDailyQuota = _stmt.getDouble(_columnIndexOfDailyQuota)
          }
          val _tmpQuotaSource: String
          _tmpQuotaSource = _stmt.getText(_columnIndexOfQuotaSource)
          val _tmpIsUnlimited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUnlimited).toInt()
          _tmpIsUnlimited = _tmp != 0
          val _tmpRawQuotaUnit: String
          _tmpRawQuotaUnit = _stmt.getText(_columnIndexOfRawQuotaUnit)
          val _tmpTotalQuotaText: String
          _tmpTotalQuotaText = _stmt.getText(_columnIndexOfTotalQuotaText)
          val _tmpRemainingQuotaText: String
          _tmpRemainingQuotaText = _stmt.getText(_columnIndexOfRemainingQuotaText)
          val _tmpDailyQuotaText: String
          _tmpDailyQuotaText = _stmt.getText(_columnIndexOfDailyQuotaText)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = QuotaSnapshotEntity(_tmpEndpointId,_tmpEndpointName,_tmpTotalQuota,_tmpRemainingQuota,_tmpDailyQuota,_tmpQuotaSource,_tmpIsUnlimited,_tmpRawQuotaUnit,_tmpTotalQuotaText,_tmpRemainingQuotaText,_tmpDailyQuotaText,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every stored snapshot. There is no ORDER BY, so callers must not rely on the list
   * order.
   */
  override suspend fun getAllSnapshots(): List<QuotaSnapshotEntity> {
    val _sql: String = "SELECT * FROM quota_snapshot"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEndpointId: Int = getColumnIndexOrThrow(_stmt, "endpointId")
        val _columnIndexOfEndpointName: Int = getColumnIndexOrThrow(_stmt, "endpointName")
        val _columnIndexOfTotalQuota: Int = getColumnIndexOrThrow(_stmt, "totalQuota")
        val _columnIndexOfRemainingQuota: Int = getColumnIndexOrThrow(_stmt, "remainingQuota")
        val _columnIndexOfDailyQuota: Int = getColumnIndexOrThrow(_stmt, "dailyQuota")
        val _columnIndexOfQuotaSource: Int = getColumnIndexOrThrow(_stmt, "quotaSource")
        val _columnIndexOfIsUnlimited: Int = getColumnIndexOrThrow(_stmt, "isUnlimited")
        val _columnIndexOfRawQuotaUnit: Int = getColumnIndexOrThrow(_stmt, "rawQuotaUnit")
        val _columnIndexOfTotalQuotaText: Int = getColumnIndexOrThrow(_stmt, "totalQuotaText")
        val _columnIndexOfRemainingQuotaText: Int = getColumnIndexOrThrow(_stmt, "remainingQuotaText")
        val _columnIndexOfDailyQuotaText: Int = getColumnIndexOrThrow(_stmt, "dailyQuotaText")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // An empty quota_snapshot table yields an empty list.
        val _result: MutableList<QuotaSnapshotEntity> = mutableListOf<QuotaSnapshotEntity>()
        while (_stmt.step()) {
          val _item: QuotaSnapshotEntity
          val _tmpEndpointId: String
          _tmpEndpointId = _stmt.getText(_columnIndexOfEndpointId)
          val _tmpEndpointName: String
          _tmpEndpointName = _stmt.getText(_columnIndexOfEndpointName)
          val _tmpTotalQuota: Double?
          if (_stmt.isNull(_columnIndexOfTotalQuota)) {
            _tmpTotalQuota = null
          } else {
            _tmpTotalQuota = _stmt.getDouble(_columnIndexOfTotalQuota)
          }
          val _tmpRemainingQuota: Double?
          if (_stmt.isNull(_columnIndexOfRemainingQuota)) {
            _tmpRemainingQuota = null
          } else {
            _tmpRemainingQuota = _stmt.getDouble(_columnIndexOfRemainingQuota)
          }
          val _tmpDailyQuota: Double?
          if (_stmt.isNull(_columnIndexOfDailyQuota)) {
            _tmpDailyQuota = null
          } else {
            _tmpDailyQuota = _stmt.getDouble(_columnIndexOfDailyQuota)
          }
          val _tmpQuotaSource: String
          _tmpQuotaSource = _stmt.getText(_columnIndexOfQuotaSource)
          val _tmpIsUnlimited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUnlimited).toInt()
          _tmpIsUnlimited = _tmp != 0
          val _tmpRawQuotaUnit: String
          _tmpRawQuotaUnit = _stmt.getText(_columnIndexOfRawQuotaUnit)
          val _tmpTotalQuotaText: String
          _tmpTotalQuotaText = _stmt.getText(_columnIndexOfTotalQuotaText)
          val _tmpRemainingQuotaText: String
          _tmpRemainingQuotaText = _stmt.getText(_columnIndexOfRemainingQuotaText)
          val _tmpDailyQuotaText: String
          _tmpDailyQuotaText = _stmt.getText(_columnIndexOfDailyQuotaText)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = QuotaSnapshotEntity(_tmpEndpointId,_tmpEndpointName,_tmpTotalQuota,_tmpRemainingQuota,_tmpDailyQuota,_tmpQuotaSource,_tmpIsUnlimited,_tmpRawQuotaUnit,_tmpTotalQuotaText,_tmpRemainingQuotaText,_tmpDailyQuotaText,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the history of all endpoints in one list, newest first. Rows for different endpoints
   * are interleaved by time, not grouped by endpoint.
   */
  override suspend fun getAllQuotaHistory(): List<QuotaHistoryEntity> {
    val _sql: String = "SELECT * FROM quota_history ORDER BY timestampEpochMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEndpointId: Int = getColumnIndexOrThrow(_stmt, "endpointId")
        val _columnIndexOfTimestampEpochMillis: Int = getColumnIndexOrThrow(_stmt, "timestampEpochMillis")
        val _columnIndexOfTotalQuota: Int = getColumnIndexOrThrow(_stmt, "totalQuota")
        val _columnIndexOfRemainingQuota: Int = getColumnIndexOrThrow(_stmt, "remainingQuota")
        val _columnIndexOfDailyQuota: Int = getColumnIndexOrThrow(_stmt, "dailyQuota")
        // Each history row becomes one entity. Null quota columns stay null.
        val _result: MutableList<QuotaHistoryEntity> = mutableListOf<QuotaHistoryEntity>()
        while (_stmt.step()) {
          val _item: QuotaHistoryEntity
          val _tmpEndpointId: String
          _tmpEndpointId = _stmt.getText(_columnIndexOfEndpointId)
          val _tmpTimestampEpochMillis: Long
          _tmpTimestampEpochMillis = _stmt.getLong(_columnIndexOfTimestampEpochMillis)
          val _tmpTotalQuota: Double?
          if (_stmt.isNull(_columnIndexOfTotalQuota)) {
            _tmpTotalQuota = null
          } else {
            _tmpTotalQuota = _stmt.getDouble(_columnIndexOfTotalQuota)
          }
          val _tmpRemainingQuota: Double?
          if (_stmt.isNull(_columnIndexOfRemainingQuota)) {
            _tmpRemainingQuota = null
          } else {
            _tmpRemainingQuota = _stmt.getDouble(_columnIndexOfRemainingQuota)
          }
          val _tmpDailyQuota: Double?
          if (_stmt.isNull(_columnIndexOfDailyQuota)) {
            _tmpDailyQuota = null
          } else {
            _tmpDailyQuota = _stmt.getDouble(_columnIndexOfDailyQuota)
          }
          _item = QuotaHistoryEntity(_tmpEndpointId,_tmpTimestampEpochMillis,_tmpTotalQuota,_tmpRemainingQuota,_tmpDailyQuota)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the stored session for an endpoint, or null when none has been saved or it was
   * deleted.
   */
  override suspend fun getAuthSession(endpointId: String): AuthSessionEntity? {
    val _sql: String = "SELECT * FROM auth_session WHERE endpointId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound at position 1 to the single placeholder.
        _stmt.bindText(_argIndex, endpointId)
        val _columnIndexOfEndpointId: Int = getColumnIndexOrThrow(_stmt, "endpointId")
        val _columnIndexOfSessionType: Int = getColumnIndexOrThrow(_stmt, "sessionType")
        val _columnIndexOfLastValidatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "lastValidatedAtEpochMillis")
        val _columnIndexOfExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "expiresAtEpochMillis")
        val _columnIndexOfHasCookie: Int = getColumnIndexOrThrow(_stmt, "hasCookie")
        val _columnIndexOfHasUserToken: Int = getColumnIndexOrThrow(_stmt, "hasUserToken")
        val _columnIndexOfLastErrorMessage: Int = getColumnIndexOrThrow(_stmt, "lastErrorMessage")
        val _result: AuthSessionEntity?
        if (_stmt.step()) {
          val _tmpEndpointId: String
          _tmpEndpointId = _stmt.getText(_columnIndexOfEndpointId)
          val _tmpSessionType: String
          _tmpSessionType = _stmt.getText(_columnIndexOfSessionType)
          // Validation time and expiry are checked with isNull, so a missing value comes back as
          // null, not as 0.
          val _tmpLastValidatedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastValidatedAtEpochMillis)) {
            _tmpLastValidatedAtEpochMillis = null
          } else {
            _tmpLastValidatedAtEpochMillis = _stmt.getLong(_columnIndexOfLastValidatedAtEpochMillis)
          }
          val _tmpExpiresAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtEpochMillis)) {
            _tmpExpiresAtEpochMillis = null
          } else {
            _tmpExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfExpiresAtEpochMillis)
          }
          // Each flag has its own temporary. Both are read as 1 or 0 and turned into booleans with
          // `!= 0`.
          val _tmpHasCookie: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasCookie).toInt()
          _tmpHasCookie = _tmp != 0
          val _tmpHasUserToken: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHasUserToken).toInt()
          _tmpHasUserToken = _tmp_1 != 0
          val _tmpLastErrorMessage: String
          _tmpLastErrorMessage = _stmt.getText(_columnIndexOfLastErrorMessage)
          _result = AuthSessionEntity(_tmpEndpointId,_tmpSessionType,_tmpLastValidatedAtEpochMillis,_tmpExpiresAtEpochMillis,_tmpHasCookie,_tmpHasUserToken,_tmpLastErrorMessage)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every usage log row for the endpoint. No match is not an error; the statement simply
   * changes nothing.
   */
  override suspend fun deleteLogsForEndpoint(endpointId: String) {
    val _sql: String = "DELETE FROM usage_log WHERE endpointId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, endpointId)
        // step() executes the DELETE. Its boolean result is ignored, because a DELETE returns no
        // rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the endpoint's snapshot. Both observeSnapshot and observeEndpointsWithSnapshots then
   * emit again; the latter pairs the endpoint with null.
   */
  override suspend fun deleteSnapshotForEndpoint(endpointId: String) {
    val _sql: String = "DELETE FROM quota_snapshot WHERE endpointId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, endpointId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the endpoint's history points in a single write transaction.
   */
  override suspend fun deleteQuotaHistoryForEndpoint(endpointId: String) {
    val _sql: String = "DELETE FROM quota_history WHERE endpointId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, endpointId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the stored session row for the endpoint.
   */
  override suspend fun deleteAuthSessionForEndpoint(endpointId: String) {
    val _sql: String = "DELETE FROM auth_session WHERE endpointId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, endpointId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the endpoint_config row. The logs, snapshot, history and session for that id are
   * removed only by their own delete methods, each in a separate transaction.
   */
  override suspend fun deleteEndpointById(endpointId: String) {
    val _sql: String = "DELETE FROM endpoint_config WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, endpointId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Makes one endpoint active and all others inactive in a single statement. The UPDATE has no
   * WHERE clause, so every row is rewritten. An id that matches no row leaves every endpoint
   * inactive.
   */
  override suspend fun activateOnly(endpointId: String, updatedAtEpochMillis: Long) {
    // Every row gets the same updatedAtEpochMillis. After this call, the ordering by
    // updatedAtEpochMillis DESC ties across all endpoints until one of them is written again.
    val _sql: String = """
        |
        |        UPDATE endpoint_config
        |        SET isActive = CASE WHEN id = ? THEN 1 ELSE 0 END,
        |            updatedAtEpochMillis = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The id fills the `?` inside the CASE and the timestamp fills the second `?`. The
        // positions follow the order of the placeholders in the SQL text.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, endpointId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the last-refresh and update times for one endpoint. An id with no row changes nothing and
   * raises no error.
   */
  override suspend fun updateRefreshMetadata(
    endpointId: String,
    lastRefreshAtEpochMillis: Long,
    updatedAtEpochMillis: Long,
  ) {
    val _sql: String = """
        |
        |        UPDATE endpoint_config
        |        SET lastRefreshAtEpochMillis = ?,
        |            updatedAtEpochMillis = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are numbered in the order they appear in the SQL text:
        // lastRefreshAtEpochMillis at 1, updatedAtEpochMillis at 2, and the id in the WHERE clause
        // at 3.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, lastRefreshAtEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _argIndex = 3
        _stmt.bindText(_argIndex, endpointId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces the authState text for one endpoint and stamps updatedAtEpochMillis. Because
   * updatedAtEpochMillis changes, the endpoint moves up in the newest-first lists.
   */
  override suspend fun updateAuthState(
    endpointId: String,
    authState: String,
    updatedAtEpochMillis: Long,
  ) {
    val _sql: String = """
        |
        |        UPDATE endpoint_config
        |        SET authState = ?,
        |            updatedAtEpochMillis = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding order is authState at 1, timestamp at 2, id at 3, matching the SET and WHERE
        // placeholders.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, authState)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _argIndex = 3
        _stmt.bindText(_argIndex, endpointId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records the given key as the endpoint's lastAlertBucketKey and bumps updatedAtEpochMillis.
   * Only the row with the matching id is touched.
   */
  override suspend fun updateAlertBucket(
    endpointId: String,
    bucketKey: String,
    updatedAtEpochMillis: Long,
  ) {
    val _sql: String = """
        |
        |        UPDATE endpoint_config
        |        SET lastAlertBucketKey = ?,
        |            updatedAtEpochMillis = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bound in placeholder order: the key, then the timestamp, then the id for the WHERE
        // clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bucketKey)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _argIndex = 3
        _stmt.bindText(_argIndex, endpointId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills the given map in place, setting each endpoint id's value to its quota_snapshot row. Keys
   * with no matching row keep the null already stored. It runs on the caller's connection and
   * inside the caller's transaction, and it does not prepare or close the caller's statement.
   */
  private fun __fetchRelationshipquotaSnapshotAscomValtevioAndroidDataLocalQuotaSnapshotEntity(_connection: SQLiteConnection, _map: ArrayMap<String, QuotaSnapshotEntity?>) {
    val _mapKeySet: Set<String> = _map.keys
    // No keys means nothing to look up. The method returns before building an `IN ()` query.
    if (_mapKeySet.isEmpty()) {
      return
    }
    // Large key sets are fetched in chunks to stay within SQLite's bound-variable limit.
    if (_map.size > 999) {
      // recursiveFetchArrayMap splits the map into smaller maps and calls this method on each. The
      // snapshots found are carried back into the original map, so the caller sees a single filled
      // map.
      recursiveFetchArrayMap(_map, false) { _tmpMap ->
        __fetchRelationshipquotaSnapshotAscomValtevioAndroidDataLocalQuotaSnapshotEntity(_connection, _tmpMap)
      }
      return
    }
    // Builds the statement at run time, because the number of `?` placeholders depends on how many
    // keys there are.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `endpointId`,`endpointName`,`totalQuota`,`remainingQuota`,`dailyQuota`,`quotaSource`,`isUnlimited`,`rawQuotaUnit`,`totalQuotaText`,`remainingQuotaText`,`dailyQuotaText`,`updatedAtEpochMillis` FROM `quota_snapshot` WHERE `endpointId` IN (")
    val _inputSize: Int = _mapKeySet.size
    // Adds one comma-separated `?` per key. For example, three ids give `IN (?,?,?)`.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Binds the keys in the map's key-set order, starting at 1. Each key lands in the placeholder
    // with the same index, and all positions up to the key count are filled.
    for (_item: String in _mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // getColumnIndex returns -1 instead of throwing when the column is absent. In that case the
      // method returns with every value still null.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "endpointId")
      if (_itemKeyIndex == -1) {
        return
      }
      // The indexes are fixed at 0 to 11 because the SELECT names the columns in this order.
      // Reordering that list would require updating these constants.
      val _columnIndexOfEndpointId: Int = 0
      val _columnIndexOfEndpointName: Int = 1
      val _columnIndexOfTotalQuota: Int = 2
      val _columnIndexOfRemainingQuota: Int = 3
      val _columnIndexOfDailyQuota: Int = 4
      val _columnIndexOfQuotaSource: Int = 5
      val _columnIndexOfIsUnlimited: Int = 6
      val _columnIndexOfRawQuotaUnit: Int = 7
      val _columnIndexOfTotalQuotaText: Int = 8
      val _columnIndexOfRemainingQuotaText: Int = 9
      val _columnIndexOfDailyQuotaText: Int = 10
      val _columnIndexOfUpdatedAtEpochMillis: Int = 11
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        // Rows whose key is not in the map are skipped. Given the IN filter, this guards key
        // matching, not the size of the query.
        if (_tmpKey in _map) {
          val _item_1: QuotaSnapshotEntity?
          val _tmpEndpointId: String
          _tmpEndpointId = _stmt.getText(_columnIndexOfEndpointId)
          val _tmpEndpointName: String
          _tmpEndpointName = _stmt.getText(_columnIndexOfEndpointName)
          val _tmpTotalQuota: Double?
          if (_stmt.isNull(_columnIndexOfTotalQuota)) {
            _tmpTotalQuota = null
          } else {
            _tmpTotalQuota = _stmt.getDouble(_columnIndexOfTotalQuota)
          }
          val _tmpRemainingQuota: Double?
          if (_stmt.isNull(_columnIndexOfRemainingQuota)) {
            _tmpRemainingQuota = null
          } else {
            _tmpRemainingQuota = _stmt.getDouble(_columnIndexOfRemainingQuota)
          }
          val _tmpDailyQuota: Double?
          if (_stmt.isNull(_columnIndexOfDailyQuota)) {
            _tmpDailyQuota = null
          } else {
            _tmpDailyQuota = _stmt.getDouble(_columnIndexOfDailyQuota)
          }
          val _tmpQuotaSource: String
          _tmpQuotaSource = _stmt.getText(_columnIndexOfQuotaSource)
          val _tmpIsUnlimited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUnlimited).toInt()
          _tmpIsUnlimited = _tmp != 0
          val _tmpRawQuotaUnit: String
          _tmpRawQuotaUnit = _stmt.getText(_columnIndexOfRawQuotaUnit)
          val _tmpTotalQuotaText: String
          _tmpTotalQuotaText = _stmt.getText(_columnIndexOfTotalQuotaText)
          val _tmpRemainingQuotaText: String
          _tmpRemainingQuotaText = _stmt.getText(_columnIndexOfRemainingQuotaText)
          val _tmpDailyQuotaText: String
          _tmpDailyQuotaText = _stmt.getText(_columnIndexOfDailyQuotaText)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item_1 = QuotaSnapshotEntity(_tmpEndpointId,_tmpEndpointName,_tmpTotalQuota,_tmpRemainingQuota,_tmpDailyQuota,_tmpQuotaSource,_tmpIsUnlimited,_tmpRawQuotaUnit,_tmpTotalQuotaText,_tmpRemainingQuotaText,_tmpDailyQuotaText,_tmpUpdatedAtEpochMillis)
          // Replaces the null placeholder for this id with the loaded snapshot. If two rows had
          // the same endpointId, the row read last would remain.
          _map.put(_tmpKey, _item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Exposes the list of type converter classes this DAO needs. It is empty because every column
   * here maps to text, integer or real values without a converter.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
