package com.valtevio.android

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.valtevio.android.data.model.EndpointForm
import com.valtevio.android.worker.QuotaSyncWorker
import com.valtevio.stubs.NewApiSiteStub
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class WorkerTest {
    companion object {
        val site = NewApiSiteStub().start()
    }

    @Test
    fun startSchedulesTheSyncAndItsRunRefreshesEveryEndpointPastAFailure() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<ValteVioApplication>()
        // WorkManager is one per process: where an earlier test in this JVM started the
        // application, the instance is that one's, and this start's enqueue kept the work there.
        val scheduled = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("quota-sync").get() }
        val work = scheduled().single()
        assertEquals(TimeUnit.HOURS.toMillis(1), work.periodicityInfo?.repeatIntervalMillis)
        // The next process start keeps the scheduled run instead of adding or replacing one.
        QuotaSyncWorker.enqueue(app)
        assertEquals(work.id, scheduled().single().id)

        val repository = app.repository
        // Saved first, so it is the active endpoint and the first one the run refreshes.
        val gone = NewApiSiteStub().start().apply { addKey("sk-gone", 1_000_000) }
        val failing = repository.saveEndpoint(EndpointForm(url = gone.baseUrl, apiKey = "sk-gone")).endpointId
        gone.stop()
        site.addKey("sk-w1", 1_000_000, used = 250_000)
        site.addKey("sk-w2", 3_000_000)
        val first = repository.saveEndpoint(EndpointForm(url = site.baseUrl, apiKey = "sk-w1")).endpointId
        val second = repository.saveEndpoint(EndpointForm(url = site.baseUrl, apiKey = "sk-w2")).endpointId

        val result = TestListenableWorkerBuilder<QuotaSyncWorker>(app).build().doWork()

        assertEquals(ListenableWorker.Result.failure(), result)
        assertEquals(750_000.0, repository.getSnapshotByEndpointId(first)?.remainingQuota)
        assertEquals(3_000_000.0, repository.getSnapshotByEndpointId(second)?.remainingQuota)
        val history = app.database.quotaDao().getAllQuotaHistory().groupBy { it.endpointId }
        assertEquals(1, history[first]?.size)
        assertEquals(1, history[second]?.size)
        assertTrue(history[failing] == null && repository.getSnapshotByEndpointId(failing) == null)
    }
}
