package com.valtevio.android.data.repository

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.room.withTransaction
import com.valtevio.android.data.cloud.CloudApiClient
import com.valtevio.android.data.cloud.CloudSession
import com.valtevio.android.data.cloud.CloudSessionStore
import com.valtevio.android.data.cloud.CloudSyncPush
import com.valtevio.android.data.cloud.CloudSyncResponse
import com.valtevio.android.data.local.QuotaDao
import com.valtevio.android.data.local.QuotaDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QuotaRepository(
    private val context: Context,
    private val database: QuotaDatabase,
    private val cloudApiClient: CloudApiClient,
    private val cloudSessionStore: CloudSessionStore,
    val dao: QuotaDao,
) {
    suspend fun registerCloud(username: String, password: String): CloudSession = withContext(Dispatchers.IO) {
        val session = cloudApiClient.register(username.trim(), password, cloudDeviceName())
        // The session must be stored before syncCloud, which reads it from the store. If the sync
        // throws, the error reaches the caller but the session stays saved.
        cloudSessionStore.save(session)
        syncCloud()
        session
    }

    suspend fun loginCloud(username: String, password: String): CloudSession = withContext(Dispatchers.IO) {
        val session = cloudApiClient.login(username.trim(), password, cloudDeviceName())
        cloudSessionStore.save(session)
        syncCloud()
        session
    }

    fun logoutCloud() {
        // Only the stored session is cleared. Local data is left in place.
        cloudSessionStore.clear()
    }

    suspend fun syncCloud(deletedEndpointIds: List<String> = emptyList()): CloudSyncResponse = withContext(Dispatchers.IO) {
        // Without a session this throws IllegalStateException before any network call.
        val session = cloudSessionStore.current() ?: error("请先登录云账号。")
        // Every sync pushes all local endpoints, snapshots and history, not only changes.
        val response = cloudApiClient.syncPush(
            accessToken = session.accessToken,
            payload = CloudSyncPush(
                deviceId = cloudDeviceId(),
                deviceName = cloudDeviceName(),
                deletedEndpointIds = deletedEndpointIds,
                endpoints = dao.getAllEndpoints(),
                snapshots = dao.getAllSnapshots(),
                quotaHistory = dao.getAllQuotaHistory(),
            ),
        )
        applyCloudState(response)
        response
    }

    // Sync failures are swallowed; nothing happens without a cloud session.
    private suspend fun syncCloudSilently(deletedEndpointIds: List<String> = emptyList()) {
        if (cloudSessionStore.current() == null) {
            return
        }
        runCatching { syncCloud(deletedEndpointIds) }
    }

    private suspend fun applyCloudState(response: CloudSyncResponse) {
        // Both replacements share one transaction, so readers never see new snapshots paired with
        // old history. Widgets refresh only after the commit.
        database.withTransaction {
            dao.replaceCloudSnapshots(
                snapshots = response.snapshots,
                monitorEnabled = response.monitorEnabled,
                refreshIntervalHours = response.refreshIntervalHours,
            )
            dao.replaceCloudQuotaHistory(response.quotaHistory)
        }
        refreshWidgets()
    }

    private fun cloudDeviceId(): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A null or blank ANDROID_ID falls back to "android-<manufacturer>-<model>", which is the
        // same on devices of one model.
        return androidId?.takeIf { it.isNotBlank() } ?: "android-${Build.MANUFACTURER}-${Build.MODEL}"
    }

    /**
     * If manufacturer and model are both blank, the name is "Android".
     */
    private fun cloudDeviceName(): String = listOf(Build.MANUFACTURER, Build.MODEL)
        .joinToString(" ")
        .trim()
        .ifBlank { "Android" }

}
