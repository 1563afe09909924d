/*
 * Builds the Me tab as a two-column grid. section makes a row span both columns, and each saved
 * endpoint takes one cell. The selectedEndpoint holder is handed to the cells built by
 * SettingsItemsContent; while it holds a value, EndpointDialog is shown. The dialog's edit action
 * closes it and opens EndpointFormDialog with that endpoint, and the add button opens the same
 * form empty. Data changes leave only through the callbacks. AboutSection runs its own check,
 * download and install flow, tracked by UpdateDialogState.
 */
package com.valtevio.android.ui.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import com.valtevio.android.data.cloud.CloudSession
import com.valtevio.android.data.local.EndpointWithSnapshot
import com.valtevio.android.data.model.EndpointAuthState
import com.valtevio.android.data.model.EndpointForm
import com.valtevio.android.data.model.EndpointHttpMethod
import com.valtevio.android.data.model.EndpointMode
import com.valtevio.android.data.update.AppUpdateClient
import com.valtevio.android.data.update.AppUpdateInstaller
import com.valtevio.android.ui.i18n.AppStrings
import com.valtevio.android.ui.theme.DisplayUnitMode
import com.valtevio.android.ui.theme.LanguageMode
import com.valtevio.android.ui.theme.ThemeMode
import java.io.File
import kotlinx.coroutines.launch

/**
 * The Me tab: endpoint management, cloud account, preferences and about with online update.
 */
@Composable
fun SettingsScreen(
    themeMode: ThemeMode,
    languageMode: LanguageMode,
    displayUnitMode: DisplayUnitMode,
    strings: AppStrings,
    cloudSession: CloudSession?,
    isCloudSyncing: Boolean,
    endpoints: List<EndpointWithSnapshot>,
    refreshingEndpointId: String?,
    onCloudRegister: (String, String) -> Unit,
    onCloudLogin: (String, String) -> Unit,
    onCloudLogout: () -> Unit,
    onCloudSync: () -> Unit,
    onSelectActiveEndpoint: (String) -> Unit,
    onRefreshEndpoint: (String) -> Unit,
    onDeleteEndpoint: (String) -> Unit,
    onOpenConsoleLogin: (String) -> Unit,
    onThemeModeChange: (ThemeMode) -> Unit,
    onLanguageModeChange: (LanguageMode) -> Unit,
    onDisplayUnitModeChange: (DisplayUnitMode) -> Unit,
    onSaveEndpoint: (String?, EndpointForm, () -> Unit) -> Unit,
) {
    // Plain MutableState rather than a delegate, because the holder itself is passed to
    // SettingsItemsContent.
    val selectedEndpoint = remember { mutableStateOf<EndpointWithSnapshot?>(null) }
    // The form edits the endpoint with this id; null adds a new one. formOpen shows the form.
    var editingEndpoint by remember { mutableStateOf<EndpointWithSnapshot?>(null) }
    var formOpen by remember { mutableStateOf(false) }
    val content = SettingsItemsContent(endpoints, selectedEndpoint)
    // Grid items are keyed by endpoint id, so cells keep their identity when the list order
    // changes. If a key lookup returns null, the items call falls back to the index.
    val endpointKey = SettingsItemsKeyFunction({ (it as EndpointWithSnapshot).endpoint.id }, endpoints)

    // Two fixed columns; endpoint cells sit side by side, while sections take the full width.
    LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        section {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(strings.manageEndpoints, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // Clearing editingEndpoint first makes the form open empty and save with a null
                // id, which marks a new endpoint.
                TextButton(onClick = { editingEndpoint = null; formOpen = true }) { Text(strings.add) }
            }
        }
        // An empty list shows a message row instead of cells, so the grid never has zero endpoint
        // items with no explanation.
        if (endpoints.isEmpty()) {
            section {
                Column(modifier = Modifier.padding(vertical = 8.dp)) {
                    Text(strings.noSavedEndpointTitle, style = MaterialTheme.typography.titleSmall)
                    Text(strings.noSavedEndpointBody)
                }
            }
        } else {
            // Each cell is drawn by content with this grid scope as receiver and the item index.
            items(
                count = endpoints.size,
                key = { index -> endpointKey(index) ?: index },
                contentType = SettingsItemsContentType(SettingsItemsDefaultContentType, endpoints),
            ) { index -> content(this, index) }
        }
        // Cloud account controls, with the sync flag passed through to disable buttons during a
        // sync.
        section { CloudSection(strings, cloudSession, isCloudSyncing, onCloudRegister, onCloudLogin, onCloudLogout, onCloudSync) }
        section {
            Column(modifier = Modifier.padding(top = 16.dp)) {
                Text(strings.appPreferences, style = MaterialTheme.typography.titleMedium)
                // Each option pairs a value with its label; the chip whose value equals the
                // current mode is shown as selected.
                Choice(strings.language, languageMode, listOf(LanguageMode.SYSTEM to strings.followSystem, LanguageMode.CHINESE to strings.chinese, LanguageMode.ENGLISH to strings.english), onLanguageModeChange)
                Choice(strings.appearance, themeMode, listOf(ThemeMode.SYSTEM to strings.followSystem, ThemeMode.LIGHT to strings.lightMode, ThemeMode.DARK to strings.darkMode), onThemeModeChange)
                Choice(strings.displayUnit, displayUnitMode, listOf(DisplayUnitMode.REAL_CURRENCY to strings.realCurrency, DisplayUnitMode.RAW to strings.rawQuota), onDisplayUnitModeChange)
            }
        }
        section { AboutSection(strings) }
    }

    // Shown while a selection exists. Edit, delete, console login and close clear the selection
    // before acting. Set-active and refresh keep the dialog open, so it shows their result.
    selectedEndpoint.value?.let { selected ->
        // The dialog follows the stored row, so a refresh or an auth change shows at once.
        val current = endpoints.firstOrNull { it.endpoint.id == selected.endpoint.id } ?: selected
        EndpointDialog(
            item = current,
            strings = strings,
            isRefreshing = refreshingEndpointId == current.endpoint.id,
            onSetActive = { onSelectActiveEndpoint(current.endpoint.id) },
            onRefresh = { onRefreshEndpoint(current.endpoint.id) },
            onEdit = { selectedEndpoint.value = null; editingEndpoint = current; formOpen = true },
            onDelete = { selectedEndpoint.value = null; onDeleteEndpoint(current.endpoint.id) },
            onLoginConsole = { selectedEndpoint.value = null; onOpenConsoleLogin(current.endpoint.id) },
            onClose = { selectedEndpoint.value = null },
        )
    }
    // editingEndpoint is captured once here. Saving passes its id, or null for a new endpoint,
    // plus a callback that closes the form. The form stays open until the caller runs that
    // callback.
    if (formOpen) {
        val editing = editingEndpoint
        EndpointFormDialog(
            initial = editing?.let { EndpointForm.from(it.endpoint) } ?: EndpointForm(),
            strings = strings,
            isEditing = editing != null,
            onSave = { form -> onSaveEndpoint(editing?.endpoint?.id, form) { formOpen = false } },
            onDismiss = { formOpen = false },
        )
    }
}

/**
 * maxLineSpan makes the item take the whole row, which is both columns here.
 */
private fun LazyGridScope.section(content: @Composable () -> Unit) {
    item(span = { GridItemSpan(maxLineSpan) }) { content() }
}

/** One saved endpoint in the grid; only its name is shown. */
@Composable
fun EndpointNameCard(item: EndpointWithSnapshot, onClick: () -> Unit) {
    // The whole card is clickable. The active endpoint's name is drawn in the primary color, and
    // other names in onSurface.
    Card(modifier = Modifier.padding(4.dp).fillMaxWidth().clickable(onClick = onClick)) {
        Text(
            text = item.endpoint.name,
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.titleSmall,
            color = if (item.endpoint.isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Console real-quota endpoints show their auth state and a console login button. Other modes show
 * the direct-token text and have no login button.
 */
@Composable
private fun EndpointDialog(
    item: EndpointWithSnapshot,
    strings: AppStrings,
    isRefreshing: Boolean,
    onSetActive: () -> Unit,
    onRefresh: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onLoginConsole: () -> Unit,
    onClose: () -> Unit,
) {
    val endpoint = item.endpoint
    val isConsole = EndpointMode.from(endpoint.endpointMode) == EndpointMode.CONSOLE_REAL_QUOTA
    // The when covers all four auth states, so adding a state requires a new branch here.
    val authText = if (!isConsole) strings.directTokenQuota else when (EndpointAuthState.from(endpoint.authState)) {
        EndpointAuthState.READY -> strings.authReady
        EndpointAuthState.REQUIRED -> strings.authRequired
        EndpointAuthState.EXPIRED -> strings.authExpired
        EndpointAuthState.NONE -> strings.authNone
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(endpoint.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(endpoint.url)
                Text(authText)
                // Disabled for the endpoint that is already active.
                OutlinedButton(onClick = onSetActive, enabled = !endpoint.isActive, modifier = Modifier.fillMaxWidth()) { Text(strings.setActive) }
                OutlinedButton(onClick = onRefresh, enabled = !isRefreshing, modifier = Modifier.fillMaxWidth()) {
                    Text(if (isRefreshing) strings.refreshing else strings.refresh)
                }
                if (isConsole) {
                    OutlinedButton(onClick = onLoginConsole, modifier = Modifier.fillMaxWidth()) { Text(strings.loginConsole) }
                }
                OutlinedButton(onClick = onEdit, modifier = Modifier.fillMaxWidth()) { Text(strings.edit) }
                OutlinedButton(onClick = onDelete, modifier = Modifier.fillMaxWidth()) { Text(strings.delete) }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(strings.close) } },
    )
}

/**
 * initial is read only when the state is first remembered. Later changes to initial don't reset
 * the fields while the dialog stays composed.
 */
@Composable
private fun EndpointFormDialog(
    initial: EndpointForm,
    strings: AppStrings,
    isEditing: Boolean,
    onSave: (EndpointForm) -> Unit,
    onDismiss: () -> Unit,
) {
    var form by remember { mutableStateOf(initial) }
    // The field shows and takes a percent (0.2 as 20); the form stores the ratio.
    var threshold by remember { mutableStateOf(initial.quotaAlertThresholdRatio.toBigDecimal().movePointRight(2).stripTrailingZeros().toPlainString()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isEditing) strings.edit else strings.add) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Each field replaces form with an updated copy, so edits live only in this dialog
                // until confirm.
                Field("名称", form.name) { form = form.copy(name = it) }
                Field("URL", form.url) { form = form.copy(url = it) }
                Field("API Key", form.apiKey) { form = form.copy(apiKey = it) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(strings.directTokenQuota, modifier = Modifier.weight(1f))
                    Switch(checked = form.hasQuotaQueryWebsite, onCheckedChange = { form = form.copy(hasQuotaQueryWebsite = it) })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per EndpointHttpMethod entry; a tap switches the form to that
                    // method.
                    EndpointHttpMethod.entries.forEach { method ->
                        FilterChip(selected = form.httpMethod == method, onClick = { form = form.copy(httpMethod = method) }, label = { Text(method.name) })
                    }
                }
                Field("Headers", form.headersText, singleLine = false) { form = form.copy(headersText = it) }
                Field("Body", form.bodyTemplate, singleLine = false) { form = form.copy(bodyTemplate = it) }
                Field(strings.totalQuota, form.totalQuotaPath) { form = form.copy(totalQuotaPath = it) }
                Field(strings.remainingQuota, form.remainingQuotaPath) { form = form.copy(remainingQuotaPath = it) }
                Field(strings.usedQuota, form.dailyQuotaPath) { form = form.copy(dailyQuotaPath = it) }
                Field("logs", form.logsArrayPath) { form = form.copy(logsArrayPath = it) }
                Field("amount", form.logAmountPath) { form = form.copy(logAmountPath = it) }
                Field("model", form.logModelPath) { form = form.copy(logModelPath = it) }
                Field("time", form.logTimePath) { form = form.copy(logTimePath = it) }
                // On confirm, the text is parsed as a float and divided by 100, so "15" becomes
                // 0.15. Text that doesn't parse, including an empty field, keeps the initial
                // ratio. A parsed value is passed on as it is.
                OutlinedTextField(
                    value = threshold,
                    onValueChange = { threshold = it },
                    label = { Text("%") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(form.copy(quotaAlertThresholdRatio = threshold.toFloatOrNull()?.div(100f) ?: initial.quotaAlertThresholdRatio))
            }) { Text(if (isEditing) strings.edit else strings.add) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.close) } },
    )
}

/**
 * Single-line by default; headers and body pass false so they can hold several lines.
 */
@Composable
private fun Field(label: String, value: String, singleLine: Boolean = true, onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, singleLine = singleLine, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun CloudSection(
    strings: AppStrings,
    session: CloudSession?,
    isSyncing: Boolean,
    onRegister: (String, String) -> Unit,
    onLogin: (String, String) -> Unit,
    onLogout: () -> Unit,
    onSync: () -> Unit,
) {
    // Credential text is local to this section and lasts as long as the section stays composed.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(modifier = Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(strings.cloudAccount, style = MaterialTheme.typography.titleMedium)
        // Logged out shows the credential fields and register/login buttons; logged in shows the
        // user name with sync and logout.
        if (session == null) {
            Text(strings.cloudAccountLoggedOut)
            OutlinedTextField(value = username, onValueChange = { username = it }, label = { Text(strings.accountName) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text(strings.password) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons send the current text exactly as typed, and both are disabled while
                // a sync runs.
                OutlinedButton(onClick = { onRegister(username, password) }, enabled = !isSyncing) { Text(strings.register) }
                Button(onClick = { onLogin(username, password) }, enabled = !isSyncing) { Text(strings.login) }
            }
        } else {
            Text("${strings.cloudAccountLoggedIn}: ${session.username}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sync and logout are both disabled during a sync, and the sync label shows the
                // syncing text.
                Button(onClick = onSync, enabled = !isSyncing) { Text(if (isSyncing) strings.syncing else strings.syncNow) }
                OutlinedButton(onClick = onLogout, enabled = !isSyncing) { Text(strings.logout) }
            }
        }
    }
}

/**
 * Selection is by equality between each option's value and selected.
 */
@Composable
private fun <T> Choice(title: String, selected: T, options: List<Pair<T, String>>, onSelect: (T) -> Unit) {
    Text(title, modifier = Modifier.padding(top = 8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

@Composable
private fun AboutSection(strings: AppStrings) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and kept; versionName is shown, and the long version code is used in the update
    // comparison.
    val packageInfo = remember { context.packageManager.getPackageInfo(context.packageName, 0) }
    var dialogState by remember { mutableStateOf<UpdateDialogState?>(null) }
    var apkFile by remember { mutableStateOf<File?>(null) }
    // A separate float state passed to downloadApkFile, so progress updates recompose the dialog
    // without replacing dialogState.
    val downloadProgress = remember { mutableFloatStateOf(0f) }
    // One installer per composition of this section, shared by the download and install steps.
    val installer = remember { AppUpdateInstaller(context) }

    Column(modifier = Modifier.padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(strings.about, style = MaterialTheme.typography.titleMedium)
        Text("${strings.versionName}: ${packageInfo.versionName}")
        Text(strings.onlineUpdate, style = MaterialTheme.typography.titleSmall)
        Text(strings.updateHint)
        // Setting Checking first makes the dialog appear at once; the launched check then replaces
        // it.
        Button(onClick = {
            dialogState = UpdateDialogState.Checking
            scope.launch {
                // The result becomes Available when isNewerThan accepts the installed long version
                // code narrowed to Int, and UpToDate otherwise. Any thrown error becomes Error
                // with its message, or empty text if the message is null.
                dialogState = runCatching { fetchUpdateManifest(AppUpdateClient()) }.fold(
                    onSuccess = { manifest ->
                        if (manifest.isNewerThan(PackageInfoCompat.getLongVersionCode(packageInfo).toInt())) {
                            UpdateDialogState.Available(manifest)
                        } else {
                            UpdateDialogState.UpToDate
                        }
                    },
                    onFailure = { UpdateDialogState.Error(it.message.orEmpty()) },
                )
            }
        }) { Text(strings.checkUpdate) }
    }

    // The dialog exists only while dialogState is non-null; dismissing sets it back to null.
    dialogState?.let { state ->
        UpdateDialog(state, strings, downloadProgress.floatValue,
            onDownload = { manifest ->
                val downloading = UpdateDialogState.Downloading(manifest)
                dialogState = downloading
                downloadProgress.floatValue = 0f
                scope.launch {
                    // Progress is reset to 0 and the state set to Downloading before launching. On
                    // success the file is stored and the state becomes ReadyToInstall; on failure
                    // it becomes Error with the message.
                    dialogState = runCatching { downloadApkFile(installer, downloading, downloadProgress) }.fold(
                        onSuccess = { file -> apkFile = file; UpdateDialogState.ReadyToInstall(manifest) },
                        onFailure = { UpdateDialogState.Error(it.message.orEmpty()) },
                    )
                }
            },
            onInstall = { apkFile?.let { startInstall(context, installer, it) } },
            onDismiss = { dialogState = null },
        )
    }
}

/**
 * Starts the system installer with the content-URI intent; it is only reached when a downloaded
 * file was stored.
 */
private fun startInstall(context: Context, installer: AppUpdateInstaller, apk: File) {
    context.startActivity(installer.buildInstallIntent(apk))
}

/**
 * While Downloading, back and outside taps are ignored and no buttons are shown, so only the
 * finished download changes the state. Checking also has no buttons but can still be dismissed.
 */
@Composable
private fun UpdateDialog(
    state: UpdateDialogState,
    strings: AppStrings,
    progress: Float,
    onDownload: (com.valtevio.android.data.update.AppUpdateManifest) -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (state !is UpdateDialogState.Downloading) onDismiss() },
        title = {
            Text(
                when (state) {
                    UpdateDialogState.Checking -> strings.checkingUpdate
                    UpdateDialogState.UpToDate -> strings.noUpdateAvailable
                    is UpdateDialogState.Available -> strings.updateAvailable
                    is UpdateDialogState.Downloading -> strings.downloadingUpdate
                    is UpdateDialogState.ReadyToInstall -> strings.installUpdate
                    is UpdateDialogState.Error -> strings.updateFailed
                },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                when (state) {
                    is UpdateDialogState.Available -> {
                        Text("${strings.versionName}: ${state.manifest.versionName}")
                        Text(strings.releaseNotes, style = MaterialTheme.typography.titleSmall)
                        state.manifest.releaseNotes.forEach { Text(it) }
                    }
                    is UpdateDialogState.Downloading -> {
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                        // The percent is truncated, so 0.376 shows as 37.
                        Text(strings.downloadProgress((progress * 100).toInt()))
                    }
                    is UpdateDialogState.ReadyToInstall -> Text("${strings.versionName}: ${state.manifest.versionName}")
                    is UpdateDialogState.Error -> Text(state.message)
                    UpdateDialogState.Checking, UpdateDialogState.UpToDate -> Unit
                }
            }
        },
        confirmButton = {
            when (state) {
                is UpdateDialogState.Available -> TextButton(onClick = { onDownload(state.manifest) }) { Text(strings.downloadUpdate) }
                is UpdateDialogState.ReadyToInstall -> TextButton(onClick = onInstall) { Text(strings.installUpdate) }
                is UpdateDialogState.Downloading, UpdateDialogState.Checking -> Unit
                else -> TextButton(onClick = onDismiss) { Text(strings.close) }
            }
        },
        dismissButton = {
            if (state is UpdateDialogState.Available || state is UpdateDialogState.ReadyToInstall) {
                TextButton(onClick = onDismiss) { Text(strings.close) }
            }
        },
    )
}
