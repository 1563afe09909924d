/*
 * Renders the home UI: the view model's flows are collected as lifecycle-aware state, and the
 * screen picks one of two layouts from them. While a console login request exists, only the login
 * page and a snackbar host are shown. Otherwise a Scaffold shows a titled top bar, a bottom bar
 * with one item per HomeTab entry, and the screen for the selected tab. Theme, language and
 * display-unit modes come from the caller, and changes go back through its callbacks, while
 * endpoint and cloud actions go to the view model.
 */
package com.valtevio.android.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.outlined.DonutLarge
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valtevio.android.data.model.DetectedPlatformFeatures
import com.valtevio.android.ui.i18n.AppStrings
import com.valtevio.android.ui.i18n.stringsFor
import com.valtevio.android.ui.login.ConsoleLoginScreen
import com.valtevio.android.ui.logs.LogsScreen
import com.valtevio.android.ui.progress.ProgressScreen
import com.valtevio.android.ui.settings.SettingsScreen
import com.valtevio.android.ui.theme.DisplayUnitMode
import com.valtevio.android.ui.theme.LanguageMode
import com.valtevio.android.ui.theme.ThemeMode

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    languageMode: LanguageMode,
    onLanguageModeChange: (LanguageMode) -> Unit,
    displayUnitMode: DisplayUnitMode,
    onDisplayUnitModeChange: (DisplayUnitMode) -> Unit
) {
    // Recomputed from languageMode on each composition, so a language change relabels the top bar,
    // the tab items and every tab screen.
    val strings = stringsFor(languageMode)
    // remember keeps one host across recompositions, and the same instance serves both the login
    // overlay and the Scaffold, so messages appear in whichever layout is on screen.
    val snackbarHostState = remember { SnackbarHostState() }
    val endpoints by viewModel.endpoints.collectAsStateWithLifecycle()
    val activeEndpoint by viewModel.activeEndpoint.collectAsStateWithLifecycle()
    val activeSnapshot by viewModel.activeSnapshot.collectAsStateWithLifecycle()
    val activeQuotaHistory by viewModel.activeQuotaHistory.collectAsStateWithLifecycle()
    val refreshingEndpointId by viewModel.refreshingEndpointId.collectAsStateWithLifecycle()
    val consoleLoginRequest by viewModel.consoleLoginRequest.collectAsStateWithLifecycle()
    val cloudSession by viewModel.cloudSession.collectAsStateWithLifecycle()
    val isCloudSyncing by viewModel.isCloudSyncing.collectAsStateWithLifecycle()
    // Holds an index into HomeTab.entries and starts at 0, the first entry; rememberSaveable keeps
    // it through configuration changes.
    var selectedTabIndex by rememberSaveable { mutableIntStateOf(0) }
    // The entry order sets the bar order, and index equals ordinal because this list is the
    // entries itself.
    val tabs = HomeTab.entries

    // Keyed on viewModel, so collection restarts only when a different view model is passed;
    // showSnackbar suspends until each message is dismissed or times out, so messages show one
    // after another.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    // A non-null request takes over the whole screen, and the return below skips the Scaffold
    // entirely.
    consoleLoginRequest?.let { request ->
        Box(modifier = Modifier.fillMaxSize()) {
            // Back and page-finished events go straight to the view model, which decides when the
            // request is cleared.
            ConsoleLoginScreen(
                title = request.title,
                url = request.url,
                isSyncing = request.isSyncing,
                syncMessage = request.syncMessage,
                syncProgress = request.syncProgress,
                onBack = viewModel::dismissConsoleLogin,
                onPageFinished = viewModel::handleConsolePageFinished
            )
            // The messages of the login check show over the login page.
            SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
        }
        // The tab index is read before this return, so the selected tab survives while the login
        // page is open.
        return
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text(title(tabs[selectedTabIndex], strings)) }) },
        bottomBar = {
            NavigationBar {
                // Clicking an item only changes the index; the top bar title and the body are
                // recomposed from it.
                tabs.forEachIndexed { index, tab ->
                    NavigationBarItem(
                        selected = selectedTabIndex == index,
                        onClick = { selectedTabIndex = index },
                        icon = {
                            Icon(
                                imageVector = when (tab) {
                                    // This is a when expression over the enum with no else branch,
                                    // so a new HomeTab entry must be handled here before the code
                                    // compiles.
                                    HomeTab.PROGRESS -> Icons.Outlined.DonutLarge
                                    HomeTab.LOGS -> Icons.AutoMirrored.Outlined.Article
                                    HomeTab.SETTINGS -> Icons.Outlined.Settings
                                },
                                contentDescription = title(tab, strings)
                            )
                        },
                        label = { Text(title(tab, strings)) }
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Only the selected tab's screen is composed; the others leave the composition when
            // the user switches away.
            when (tabs[selectedTabIndex]) {
                // For example, if refreshingEndpointId holds the active endpoint's id, the
                // progress screen shows as refreshing; a refresh of another endpoint does not.
                HomeTab.PROGRESS -> ProgressScreen(
                    endpoint = activeEndpoint,
                    snapshot = activeSnapshot,
                    displayUnitMode = displayUnitMode,
                    strings = strings,
                    isRefreshing = refreshingEndpointId == activeEndpoint?.id,
                    onRefresh = viewModel::refreshActive,
                    onOpenMe = { selectedTabIndex = HomeTab.SETTINGS.ordinal }
                )
                // The features are parsed from the active endpoint's stored JSON on each
                // recomposition of this branch; with no active endpoint, a default
                // DetectedPlatformFeatures() is passed.
                HomeTab.LOGS -> LogsScreen(
                    endpointName = activeEndpoint?.name,
                    records = activeQuotaHistory,
                    displayUnitMode = displayUnitMode,
                    supportedFeatures = activeEndpoint
                        ?.let { DetectedPlatformFeatures.fromJson(it.detectedFeaturesJson) }
                        ?: DetectedPlatformFeatures(),
                    strings = strings
                )
                // Settings changes of theme, language and units are not handled here but forwarded
                // to the caller's callbacks.
                HomeTab.SETTINGS -> SettingsScreen(
                    themeMode = themeMode,
                    languageMode = languageMode,
                    displayUnitMode = displayUnitMode,
                    strings = strings,
                    cloudSession = cloudSession,
                    isCloudSyncing = isCloudSyncing,
                    endpoints = endpoints,
                    refreshingEndpointId = refreshingEndpointId,
                    onCloudRegister = viewModel::registerCloud,
                    onCloudLogin = viewModel::loginCloud,
                    onCloudLogout = viewModel::logoutCloud,
                    onCloudSync = viewModel::syncCloud,
                    onSelectActiveEndpoint = viewModel::setActiveEndpoint,
                    onRefreshEndpoint = viewModel::refreshEndpoint,
                    onDeleteEndpoint = viewModel::deleteEndpoint,
                    onOpenConsoleLogin = viewModel::openConsoleLogin,
                    onThemeModeChange = onThemeModeChange,
                    onLanguageModeChange = onLanguageModeChange,
                    onDisplayUnitModeChange = onDisplayUnitModeChange,
                    onSaveEndpoint = viewModel::saveEndpoint
                )
            }
        }
    }
}

/**
 * Shared by the top bar, item labels and content descriptions, so all three always match; SETTINGS
 * uses the mineTab string.
 */
private fun title(tab: HomeTab, strings: AppStrings): String = when (tab) {
    HomeTab.PROGRESS -> strings.progressTab
    HomeTab.LOGS -> strings.logsTab
    HomeTab.SETTINGS -> strings.mineTab
}
