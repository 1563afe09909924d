/*
 * Backs the home screen by exposing stored endpoints, the active endpoint with its snapshot and
 * quota history, and the cloud session as state flows. It turns user actions into repository calls
 * whose outcomes become one-line messages on a shared flow. Manual and background refreshes share
 * one slot, `_refreshingEndpointId`, so either path gives up while it is taken. HTTP 429 replies
 * set a per-endpoint deadline that only the background loop honours. Console login is driven by a
 * request state flow: opening sets it, page-finished callbacks read WebView cookies and validate
 * them through the repository, and success or dismissal clears it.
 */
package com.valtevio.android.ui.home

import android.webkit.CookieManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.valtevio.android.data.cloud.CloudSession
import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.EndpointWithSnapshot
import com.valtevio.android.data.local.QuotaHistoryEntity
import com.valtevio.android.data.local.QuotaSnapshotEntity
import com.valtevio.android.data.model.EndpointForm
import com.valtevio.android.data.model.EndpointMode
import com.valtevio.android.data.network.QuotaHttpException
import com.valtevio.android.data.repository.QuotaRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class HomeViewModel(private val repository: QuotaRepository) : ViewModel() {
    companion object {
        /**
         * The returned factory ignores modelClass and always builds a HomeViewModel, so it must
         * only be used to request this class.
         */
        fun factory(repository: QuotaRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeViewModel(repository) as T
        }
        /**
         * Background polling period: one refresh attempt per minute while an endpoint is active.
         */
        private const val AUTO_REFRESH_INTERVAL_MILLIS = 60_000L
        /**
         * Fallback pause after a 429 reply with no retry hint: 300 s, which is 300,000 ms added to
         * the current time.
         */
        private const val DEFAULT_RATE_LIMIT_BACKOFF_SECONDS = 300L
    }

    /**
     * WhileSubscribed(5_000) keeps the database observation alive for 5 s after the last collector
     * leaves, so a quick configuration change does not restart it.
     */
    val endpoints: StateFlow<List<EndpointWithSnapshot>> = repository
        .observeEndpointsWithSnapshots()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The polling loop started in init collects this flow in viewModelScope, so it stays
     * subscribed for the ViewModel's whole life, not only while the UI watches.
     */
    val activeEndpoint: StateFlow<EndpointConfigEntity?> = repository
        .observeActiveEndpoint()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    /**
     * transformLatest drops the previous endpoint's snapshot observation each time the active
     * endpoint changes; no endpoint or no id yields null.
     */
    val activeSnapshot: StateFlow<QuotaSnapshotEntity?> = activeEndpoint
        .transformLatest { endpoint ->
            if (endpoint?.id == null) {
                emit(null)
            } else {
                emitAll(repository.observeSnapshot(endpoint.id))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    /**
     * Same switching as activeSnapshot, with an empty list instead of null when no endpoint is
     * active.
     */
    val activeQuotaHistory: StateFlow<List<QuotaHistoryEntity>> = activeEndpoint
        .transformLatest { endpoint ->
            if (endpoint?.id == null) {
                emit(emptyList())
            } else {
                emitAll(repository.observeQuotaHistory(endpoint.id))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val cloudSession: StateFlow<CloudSession?> = repository.observeCloudSession()

    /**
     * Id of the endpoint being refreshed, or null when idle; both manual and background refreshes
     * return early while it is non-null.
     */
    private val _refreshingEndpointId = MutableStateFlow<String?>(null)
    val refreshingEndpointId: StateFlow<String?> = _refreshingEndpointId.asStateFlow()

    private val _isCloudSyncing = MutableStateFlow(false)
    val isCloudSyncing: StateFlow<Boolean> = _isCloudSyncing.asStateFlow()

    /**
     * No replay: messages emitted while no one collects are lost; with collectors, up to 8 can
     * queue before emit suspends.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /**
     * Non-null while a console login is pending; its isSyncing, syncMessage and syncProgress
     * fields carry validation progress.
     */
    private val _consoleLoginRequest = MutableStateFlow<ConsoleLoginRequest?>(null)
    val consoleLoginRequest: StateFlow<ConsoleLoginRequest?> = _consoleLoginRequest.asStateFlow()
    /**
     * The running cookie validation, kept so a second page-finished event does not start another
     * and so dismissal can cancel it.
     */
    private var consoleValidation: Job? = null
    /**
     * Endpoint id mapped to epoch millis before which background refresh skips that endpoint;
     * written on 429 replies and never removed, only compared with the clock.
     */
    private val endpointAutoRefreshBlockedUntil: MutableMap<String, Long> = mutableMapOf()

    init {
        startRealtimeRefresh()
    }

    /**
     * Does nothing when no endpoint is active.
     */
    fun refreshActive() {
        activeEndpoint.value?.id?.let { refreshEndpoint(it) }
    }

    fun refreshEndpoint(endpointId: String) {
        // A refresh already in flight, manual or background, makes this call a no-op with no
        // message.
        if (_refreshingEndpointId.value != null) return
        viewModelScope.launch {
            _refreshingEndpointId.value = endpointId
            try {
                // runCatching turns any failure into a message; a 429 additionally pushes back the
                // background loop for this endpoint.
                runCatching {
                    val name = repository.refreshEndpoint(endpointId)
                    _messages.emit("刷新完成：$name")
                }
                    .onFailure { error ->
                        applyRateLimitBackoff(endpointId, error)
                        _messages.emit(error.message ?: "刷新失败。")
                    }
            } finally {
                // Clears the slot only if it still names this endpoint, so it never wipes a slot
                // another refresh has taken.
                if (_refreshingEndpointId.value == endpointId) {
                    _refreshingEndpointId.value = null
                }
            }
        }
    }

    /**
     * onSaved runs only after a successful save and its message; any failure returns early and
     * skips it.
     */
    fun saveEndpoint(editingId: String?, form: EndpointForm, onSaved: () -> Unit) {
        viewModelScope.launch {
            _messages.emit("正在解析入口...")
            val result = runCatching {
                // validateBasic throws IllegalArgumentException on a blank URL or key, and
                // runCatching shows its message like any repository error.
                validateBasic(form)
                repository.saveEndpoint(form, editingId)
            }.getOrElse { error ->
                _messages.emit(error.message ?: "保存失败。")
                return@launch
            }
            // When the saved endpoint needs a console login and its row can be reloaded, the login
            // request is raised at once with the same URL choice openConsoleLogin uses; otherwise
            // only the plain saved message appears.
            if (result.requiresConsoleLogin) {
                val endpoint = repository.getEndpointById(result.endpointId)
                if (endpoint != null) {
                    _consoleLoginRequest.value = ConsoleLoginRequest(
                        endpointId = endpoint.id,
                        url = resolveConsoleLoginEntryUrl(endpoint.loginUrl, endpoint.consoleUrl, endpoint.url),
                        title = "登录 ${endpoint.name}",
                    )
                    _messages.emit("入口已保存，请先登录控制台获取真实额度。")
                } else {
                    _messages.emit("入口已保存。")
                }
            } else {
                _messages.emit("入口已保存。")
            }
            onSaved()
        }
    }

    private fun startRealtimeRefresh() {
        viewModelScope.launch {
            // collectLatest cancels the running loop whenever another endpoint becomes active, so only
            // the current endpoint is polled; updates to the same endpoint's row keep its loop. Its
            // first refresh runs immediately, then once every AUTO_REFRESH_INTERVAL_MILLIS.
            activeEndpoint.distinctUntilChangedBy { it?.id }.collectLatest { endpoint ->
                val endpointId = endpoint?.id ?: return@collectLatest
                // The loop ends only when collectLatest cancels it on a switch or viewModelScope
                // is cleared; delay is where that cancellation lands.
                while (true) {
                    // 窗口期节流：429 后跳过后台刷新。手动刷新（refreshEndpoint）始终允许。
                    val blockedUntil = endpointAutoRefreshBlockedUntil[endpointId]
                    // Example: a 429 with retryAfterSeconds = 120 at time T blocks ticks until T +
                    // 120,000 ms; the first tick at or after that refreshes again.
                    if (blockedUntil == null || System.currentTimeMillis() >= blockedUntil) {
                        refreshEndpointSilently(endpointId)
                    }
                    delay(AUTO_REFRESH_INTERVAL_MILLIS)
                }
            }
        }
    }

    /**
     * Shares the slot with refreshEndpoint and quietly skips this tick if it is taken; errors emit
     * no message.
     */
    private suspend fun refreshEndpointSilently(endpointId: String) {
        if (_refreshingEndpointId.value != null) return
        _refreshingEndpointId.value = endpointId
        try {
            repository.refreshEndpoint(endpointId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: QuotaHttpException) {
            // Other HTTP status codes pass through applyRateLimitBackoff without effect.
            applyRateLimitBackoff(endpointId, error)
        } catch (error: Exception) {
            // Background refresh failures are ignored.
        } finally {
            if (_refreshingEndpointId.value == endpointId) {
                _refreshingEndpointId.value = null
            }
        }
    }

    private fun applyRateLimitBackoff(endpointId: String, error: Throwable) {
        // Anything other than a QuotaHttpException with status 429 leaves the block map untouched.
        if ((error as? QuotaHttpException)?.statusCode != 429) return
        // Example: no hint gives 300 s, blocking until now + 300,000 ms; a hint of 30 gives now +
        // 30,000 ms. A later 429 overwrites the earlier deadline.
        val retryAfter = error.retryAfterSeconds
            ?: DEFAULT_RATE_LIMIT_BACKOFF_SECONDS
        endpointAutoRefreshBlockedUntil[endpointId] = System.currentTimeMillis() + retryAfter * 1000L
    }

    /**
     * Success and failure each end in one message; the lists change only through the repository's
     * observed flows.
     */
    fun deleteEndpoint(endpointId: String) {
        viewModelScope.launch {
            runCatching { repository.deleteEndpoint(endpointId) }
                .onSuccess { _messages.emit("入口已删除。") }
                .onFailure { error -> _messages.emit(error.message ?: "删除失败。") }
        }
    }

    /**
     * A new active endpoint re-emits activeEndpoint, which restarts the polling loop for the new
     * id and switches the snapshot and history flows.
     */
    fun setActiveEndpoint(endpointId: String) {
        viewModelScope.launch {
            runCatching { repository.setActiveEndpoint(endpointId) }
                .onSuccess { _messages.emit("已切换当前入口。") }
                .onFailure { error -> _messages.emit(error.message ?: "切换失败。") }
        }
    }

    /**
     * Credentials are checked inside the action, so a too-short name or password shows up as the
     * failure message after the busy message.
     */
    fun registerCloud(username: String, password: String) {
        runCloudAction(
            busyMessage = "正在注册云账号...",
            successMessage = "注册成功，已同步本机配置。",
        ) {
            validateCloudCredentials(username, password)
            repository.registerCloud(username, password)
        }
    }

    fun loginCloud(username: String, password: String) {
        runCloudAction(
            busyMessage = "正在登录云账号...",
            successMessage = "登录成功，已同步云端配置。",
        ) {
            validateCloudCredentials(username, password)
            repository.loginCloud(username, password)
        }
    }

    /**
     * Calls the repository directly on the caller's thread and is not gated by isCloudSyncing;
     * only the message is sent from a coroutine.
     */
    fun logoutCloud() {
        repository.logoutCloud()
        viewModelScope.launch {
            _messages.emit("已退出云账号。")
        }
    }

    fun syncCloud() {
        runCloudAction(
            busyMessage = "正在同步云端配置...",
            successMessage = "云端同步完成。",
        ) {
            repository.syncCloud()
        }
    }

    /**
     * Ignores the call while another cloud action runs; the action runs inside runCatching, so any
     * exception it throws becomes the shown message.
     */
    private fun runCloudAction(busyMessage: String, successMessage: String, action: suspend () -> Unit) {
        if (_isCloudSyncing.value) return
        viewModelScope.launch {
            _isCloudSyncing.value = true
            _messages.emit(busyMessage)
            runCatching { action() }
                .onSuccess { _messages.emit(successMessage) }
                .onFailure { error -> _messages.emit(error.message ?: "云端操作失败。") }
            _isCloudSyncing.value = false
        }
    }

    private fun validateCloudCredentials(username: String, password: String) {
        // The username is trimmed before counting and the password is not: "  ab  " fails with
        // length 2.
        require(username.trim().length >= 3) { "账号至少需要 3 个字符。" }
        require(password.length >= 8) { "密码至少需要 8 个字符。" }
    }

    /**
     * Unknown ids are ignored silently; the URL is chosen from the stored login, console and base
     * URLs by resolveConsoleLoginEntryUrl.
     */
    fun openConsoleLogin(endpointId: String) {
        viewModelScope.launch {
            val endpoint = repository.getEndpointById(endpointId) ?: return@launch
            _consoleLoginRequest.value = ConsoleLoginRequest(
                endpointId = endpoint.id,
                url = resolveConsoleLoginEntryUrl(endpoint.loginUrl, endpoint.consoleUrl, endpoint.url),
                title = "登录 ${endpoint.name}",
            )
        }
    }

    /**
     * Cancels validation first so its failure branch, through ensureActive, cannot restore the
     * request after it is cleared.
     */
    fun dismissConsoleLogin() {
        consoleValidation?.cancel()
        _consoleLoginRequest.value = null
    }

    @JvmOverloads
    fun handleConsolePageFinished(pageUrl: String, userId: String? = null) {
        val request = _consoleLoginRequest.value ?: return
        // Skips the page while a validation is marked syncing or still running, or when
        // shouldValidateConsoleSession rejects the URL.
        if (request.isSyncing || consoleValidation?.isActive == true || !shouldValidateConsoleSession(pageUrl)) return
        consoleValidation = viewModelScope.launch {
            val endpoint = repository.getEndpointById(request.endpointId) ?: return@launch
            val mode = EndpointMode.from(endpoint.endpointMode)
            // Only endpoints in CONSOLE_REAL_QUOTA mode are validated; others return before any
            // progress is shown.
            if (mode != EndpointMode.CONSOLE_REAL_QUOTA) return@launch
            _consoleLoginRequest.value = request.copy(
                isSyncing = true,
                syncMessage = "正在校验登录状态...",
                syncProgress = 0.4f,
            )
            val cookieManager = CookieManager.getInstance()
            // Tries the candidate URLs in order and keeps the first non-blank cookie string; a
            // null from getCookie becomes empty and is skipped.
            val cookie = buildConsoleCookieLookupUrls(pageUrl, endpoint.baseUrl, endpoint.consoleUrl, endpoint.loginUrl, endpoint.url)
                .asSequence()
                .map { url -> cookieManager.getCookie(url).orEmpty() }
                .firstOrNull { it.isNotBlank() }
                .orEmpty()
            // No cookie yet: progress is reset so the next page-finished event can try again.
            if (cookie.isBlank()) {
                _consoleLoginRequest.value = request.copy(
                    isSyncing = false,
                    syncMessage = "",
                    syncProgress = 0f,
                )
                _messages.emit("已进入控制台，但还没有拿到登录 Cookie，请先完成登录。")
                return@launch
            }
            runCatching {
                // Each progress update copies the original request, so only the three progress
                // fields change between steps: 0.4, then 0.78, then 0.92.
                _consoleLoginRequest.value = request.copy(
                    isSyncing = true,
                    syncMessage = "正在读取真实额度...",
                    syncProgress = 0.78f,
                )
                // The cookie and optional userId are saved and checked before the refresh; a throw
                // here skips the refresh and lands in onFailure.
                repository.saveWebViewCookieAndValidate(request.endpointId, cookie, userId)
                _consoleLoginRequest.value = request.copy(
                    isSyncing = true,
                    syncMessage = "正在同步到 App...",
                    syncProgress = 0.92f,
                )
                repository.refreshEndpoint(request.endpointId)
            }
                .onSuccess {
                    _messages.emit("控制台登录成功，真实额度已刷新。")
                    // Clearing the request ends the login flow on success.
                    _consoleLoginRequest.value = null
                }
                .onFailure { error ->
                    // A dismissed login was cancelled; its request is not written back.
                    ensureActive()
                    // Failure returns to a non-syncing request so a later page load can retry
                    // validation.
                    _consoleLoginRequest.value = request.copy(
                        isSyncing = false,
                        syncMessage = "",
                        syncProgress = 0f,
                    )
                    _messages.emit(error.message ?: "登录校验失败，请继续完成控制台登录。")
                }
        }
    }

    /**
     * Both checks reject blank or whitespace-only input; the first failing one supplies the
     * message.
     */
    private fun validateBasic(form: EndpointForm) {
        require(form.url.isNotBlank()) { "请输入查询入口 URL。" }
        require(form.apiKey.isNotBlank()) { "请输入 API Key。" }
    }
}
