/*
 * Calls the repository directly, without the UI, to check that the sample endpoint is created only
 * when the list is empty.
 */
package com.valtevio.android

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SampleEndpointTest {
    @Test
    fun sampleIsAddedOnlyWhenNoEndpointExists() = runBlocking {
        val repository = ApplicationProvider.getApplicationContext<ValteVioApplication>().repository
        repository.createSampleEndpointIfEmpty()
        val sample = repository.getAllEndpoints().single()
        assertEquals("data.remaining", sample.remainingQuotaPath)
        assertEquals(true, sample.isActive)
        // The second call finds the sample already there and adds nothing.
        repository.createSampleEndpointIfEmpty()
        assertEquals(1, repository.getAllEndpoints().size)
    }
}
