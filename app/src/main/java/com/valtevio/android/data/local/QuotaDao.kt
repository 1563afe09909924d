/*
 * Room DAO over five tables keyed by endpoint: endpoint configs, auth sessions, quota snapshots,
 * quota history and usage logs. Flow queries re-emit when Room sees their tables change, and
 * suspend calls read or write once. Writes are REPLACE upserts or targeted UPDATEs that also stamp
 * updatedAtEpochMillis, which sets the list order. Each per-endpoint table has its own delete, so
 * fully removing an endpoint takes one call per table.
 */
package com.valtevio.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface QuotaDao {
    /**
     * Transaction makes the endpoint query and the snapshot lookup Room runs for the relation see
     * one consistent state. isActive DESC lists the active endpoint first, then the most recently
     * updated.
     */
    @Transaction
    @Query("SELECT * FROM endpoint_config ORDER BY isActive DESC, updatedAtEpochMillis DESC")
    fun observeEndpointsWithSnapshots(): Flow<List<EndpointWithSnapshot>>

    @Query("SELECT * FROM endpoint_config ORDER BY isActive DESC, updatedAtEpochMillis DESC")
    suspend fun getAllEndpoints(): List<EndpointConfigEntity>

    @Query("SELECT * FROM endpoint_config WHERE id = :endpointId LIMIT 1")
    suspend fun getEndpointById(endpointId: String): EndpointConfigEntity?

    @Query("SELECT * FROM endpoint_config WHERE isActive = 1 LIMIT 1")
    suspend fun getActiveEndpoint(): EndpointConfigEntity?

    @Query("SELECT * FROM endpoint_config WHERE isActive = 1 LIMIT 1")
    fun observeActiveEndpoint(): Flow<EndpointConfigEntity?>

    /**
     * REPLACE makes this an upsert: a row with the same primary key is replaced rather than
     * rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEndpoint(endpoint: EndpointConfigEntity)

    /**
     * Touches every row: the matching id gets isActive 1, all others get 0, and all get the same
     * timestamp. For example, rows A, B and C with endpointId B leave only B active, while an
     * unknown id leaves none active.
     */
    @Query("UPDATE endpoint_config SET isActive = CASE WHEN id = :endpointId THEN 1 ELSE 0 END, updatedAtEpochMillis = :updatedAtEpochMillis")
    suspend fun activateOnly(
        endpointId: String,
        updatedAtEpochMillis: Long
    )

    /**
     * Like the other UPDATEs here, this matches nothing and changes no row when endpointId is
     * absent.
     */
    @Query("UPDATE endpoint_config SET authState = :authState, updatedAtEpochMillis = :updatedAtEpochMillis WHERE id = :endpointId")
    suspend fun updateAuthState(
        endpointId: String,
        authState: String,
        updatedAtEpochMillis: Long
    )

    @Query("UPDATE endpoint_config SET lastRefreshAtEpochMillis = :lastRefreshAtEpochMillis, updatedAtEpochMillis = :updatedAtEpochMillis WHERE id = :endpointId")
    suspend fun updateRefreshMetadata(
        endpointId: String,
        lastRefreshAtEpochMillis: Long,
        updatedAtEpochMillis: Long
    )

    @Query("UPDATE endpoint_config SET lastAlertBucketKey = :bucketKey, updatedAtEpochMillis = :updatedAtEpochMillis WHERE id = :endpointId")
    suspend fun updateAlertBucket(
        endpointId: String,
        bucketKey: String,
        updatedAtEpochMillis: Long
    )

    /**
     * Removes only the endpoint_config row; the session, snapshot, history and log rows for the
     * endpoint have their own delete methods.
     */
    @Query("DELETE FROM endpoint_config WHERE id = :endpointId")
    suspend fun deleteEndpointById(endpointId: String)

    @Query("SELECT * FROM auth_session WHERE endpointId = :endpointId LIMIT 1")
    suspend fun getAuthSession(endpointId: String): AuthSessionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAuthSession(session: AuthSessionEntity)

    @Query("DELETE FROM auth_session WHERE endpointId = :endpointId")
    suspend fun deleteAuthSessionForEndpoint(endpointId: String)

    /**
     * Emits null while the endpoint has no snapshot, then each new value after upsertSnapshot.
     */
    @Query("SELECT * FROM quota_snapshot WHERE endpointId = :endpointId LIMIT 1")
    fun observeSnapshot(endpointId: String): Flow<QuotaSnapshotEntity?>

    @Query("SELECT * FROM quota_snapshot")
    suspend fun getAllSnapshots(): List<QuotaSnapshotEntity>

    @Query("SELECT * FROM quota_snapshot WHERE endpointId = :endpointId LIMIT 1")
    suspend fun getSnapshotByEndpointId(endpointId: String): QuotaSnapshotEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSnapshot(snapshot: QuotaSnapshotEntity)

    @Query("DELETE FROM quota_snapshot WHERE endpointId = :endpointId")
    suspend fun deleteSnapshotForEndpoint(endpointId: String)

    /**
     * Newest entries come first; emits an empty list when the endpoint has no history.
     */
    @Query("SELECT * FROM quota_history WHERE endpointId = :endpointId ORDER BY timestampEpochMillis DESC")
    fun observeQuotaHistory(endpointId: String): Flow<List<QuotaHistoryEntity>>

    @Query("SELECT * FROM quota_history")
    suspend fun getAllQuotaHistory(): List<QuotaHistoryEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertQuotaHistory(history: QuotaHistoryEntity)

    @Query("DELETE FROM quota_history WHERE endpointId = :endpointId")
    suspend fun deleteQuotaHistoryForEndpoint(endpointId: String)

    @Query("SELECT * FROM usage_log WHERE endpointId = :endpointId ORDER BY timestampEpochMillis DESC")
    fun observeLogs(endpointId: String): Flow<List<UsageLogEntity>>

    /**
     * Inserts the whole list in one call; entries whose key already exists replace the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLogs(logs: List<UsageLogEntity>)

    @Query("DELETE FROM usage_log WHERE endpointId = :endpointId")
    suspend fun deleteLogsForEndpoint(endpointId: String)
}
