/*
 * Holds one shared instance each of the database, repository and three preference stores, each
 * created lazily on first access and reached by activities through the application object. It also
 * supplies WorkManager's configuration and enqueues the quota sync worker on every process start.
 */
package com.valtevio.android

import android.app.Application
import androidx.work.Configuration
import com.valtevio.android.data.local.QuotaDatabase
import com.valtevio.android.data.repository.QuotaRepository
import com.valtevio.android.ui.theme.DisplayUnitPreferenceStore
import com.valtevio.android.ui.theme.LanguagePreferenceStore
import com.valtevio.android.ui.theme.ThemePreferenceStore
import com.valtevio.android.worker.QuotaSyncWorker

class ValteVioApplication : Application(), Configuration.Provider {
    val database: QuotaDatabase by lazy { QuotaDatabase.create(this) }
    /**
     * First access to the repository also opens the database it is built on.
     */
    val repository: QuotaRepository by lazy { QuotaRepository(this, database) }
    val themePreferenceStore: ThemePreferenceStore by lazy { ThemePreferenceStore(this) }
    val displayUnitPreferenceStore: DisplayUnitPreferenceStore by lazy { DisplayUnitPreferenceStore(this) }
    val languagePreferenceStore: LanguagePreferenceStore by lazy { LanguagePreferenceStore(this) }

    /** WorkManager initializes on demand from this configuration, so no startup provider is needed. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        QuotaSyncWorker.enqueue(this)
    }
}
