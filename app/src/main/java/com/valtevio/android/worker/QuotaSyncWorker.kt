package com.valtevio.android.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.valtevio.android.ValteVioApplication
import java.util.concurrent.TimeUnit

/**
 * Background refresh of every saved endpoint through the application's repository.
 */
class QuotaSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as ValteVioApplication).repository
        // refreshAllEndpoints goes on past a failing endpoint and rethrows its first failure at the end.
        return runCatching { repository.refreshAllEndpoints() }
            .fold(onSuccess = { Result.success() }, onFailure = { Result.failure() })
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "quota-sync"

        /** KEEP leaves an already scheduled run in place, so every process start may call this. */
        fun enqueue(context: Context) {
            val request = PeriodicWorkRequestBuilder<QuotaSyncWorker>(1, TimeUnit.HOURS).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
