/*
 * Shows a web console login page inside a WebView with a top bar, a progress bar and a status
 * card, and reports each finished page with a user id read from its localStorage. The private
 * WebView wrapper passes page start, progress and finish events up to the screen. The screen keeps
 * the page progress as Compose state and feeds it, with the caller's sync flag, progress and
 * message, into resolveConsoleLoadingUiState to decide what loading UI to draw. The screen also
 * holds the created WebView so it can destroy it when the screen leaves composition.
 */
package com.valtevio.android.ui.login

import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The opt-in is needed for TopAppBar; onPageFinished receives the finished url and the uid read
 * from the page, or null when none was found.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConsoleLoginScreen(
    title: String,
    url: String,
    onBack: () -> Unit,
    isSyncing: Boolean = false,
    syncMessage: String = "",
    syncProgress: Float = 0f,
    onPageFinished: (String, String?) -> Unit
) {
    // Page load fraction in 0..1. The WebView callbacks write it, and each write recomposes the
    // screen, which recomputes loadingUiState.
    val progress = remember { mutableFloatStateOf(0f) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Turns the fraction back into a whole percent, for example 0.457 becomes 45, which
    // resolveConsoleLoadingUiState then divides by 100 again.
    val loadingUiState = resolveConsoleLoadingUiState(
        webProgressPercent = (progress.floatValue * 100).toInt(),
        isSyncing = isSyncing,
        syncProgress = syncProgress,
        syncMessage = syncMessage
    )

    // Keyed on Unit, so dispose runs only when the screen leaves composition and not when url
    // changes; clearing the ref after destroy drops the dead view.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef.value?.destroy()
            webViewRef.value = null
        }
    }

    // Runs again whenever url changes, and turns cookie acceptance on so session cookies set by
    // the login page are kept.
    LaunchedEffect(url) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
    }

    Scaffold(
        topBar = {
            Column {
                // Back is disabled while isSyncing, so the user cannot leave while the caller is
                // still reading data.
                TopAppBar(
                    title = { Text(title) },
                    navigationIcon = {
                        IconButton(
                            onClick = onBack,
                            enabled = !isSyncing
                        ) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        }
                    }
                )
                // While syncing the bar always shows; otherwise it hides once the page reaches 100
                // percent.
                if (loadingUiState.showProgress) {
                    LinearProgressIndicator(
                        progress = { loadingUiState.progress },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // onStart resets progress to 0 for each new navigation. onFinish forces it to 1 before
            // passing url and uid up, so outside syncing the bar and card hide even if the last
            // progress event was below 100.
            ConsoleLoginWebView(
                url = url,
                onStart = {
                    progress.floatValue = 0f
                },
                onProgress = {
                    progress.floatValue = normalizeConsoleLoadingProgress(it)
                },
                onFinish = { finishedUrl, uid ->
                    progress.floatValue = 1f
                    onPageFinished(finishedUrl, uid)
                },
                onCreated = { webViewRef.value = it }
            )

            // Drawn over the top of the web page rather than replacing it, so the page stays
            // visible under the card.
            if (loadingUiState.showStatusCard) {
                Card(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(start = 16.dp, top = 12.dp, end = 16.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = loadingUiState.message,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 16.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            textAlign = TextAlign.Center
                        )
                        // This hint appears only while syncing, under the sync message.
                        if (isSyncing) {
                            Text(
                                text = "读取完成后将自动返回 App",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 8.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Overload for callers that only need the finished url: sync UI is switched off and the uid read
 * from the page is discarded.
 */
@Composable
fun ConsoleLoginScreen(
    title: String,
    url: String,
    onBack: () -> Unit,
    onPageFinished: (String) -> Unit
) {
    ConsoleLoginScreen(
        title = title,
        url = url,
        onBack = onBack,
        isSyncing = false,
        syncMessage = "",
        syncProgress = 0f,
        onPageFinished = { finishedUrl, _ -> onPageFinished(finishedUrl) }
    )
}

/**
 * The callbacks only report events upward; this wrapper keeps no Compose state of its own.
 */
@Composable
private fun ConsoleLoginWebView(
    url: String,
    onStart: () -> Unit,
    onProgress: (Int) -> Unit,
    onFinish: (String, String?) -> Unit,
    onCreated: (WebView) -> Unit
) {
    // factory builds the view once, while update runs on recomposition with the current url.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                // JavaScript is needed for the evaluateJavascript uid lookup in onPageFinished,
                // and DOM storage must be on for that script to read localStorage.
                @Suppress("SetJavaScriptEnabled")
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.loadsImagesAutomatically = true
                // The raw 0..100 value is passed on unchanged; normalizeConsoleLoadingProgress
                // clamps it later.
                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        onProgress(newProgress)
                    }
                }
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        onStart()
                    }

                    // Runs for each page that finishes loading, so onFinish can fire several
                    // times. onFinish is called inside the script callback, after the uid is
                    // known; if view is null, onFinish is not called at all.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        // A null url becomes an empty string, so onFinish always receives a
                        // non-null url.
                        val finishedUrl = url.orEmpty()
                        // Reads the user id from the page's localStorage
                        view?.evaluateJavascript(
                            """
                            (function() {
                              try {
                                var keys = ['uid', 'userId', 'user_id', 'id'];
                                for (var i = 0; i < keys.length; i++) {
                                  var value = window.localStorage.getItem(keys[i]);
                                  if (value) {
                                    return value;
                                  }
                                }
                                var userRaw = window.localStorage.getItem('user');
                                if (userRaw) {
                                  try {
                                    var parsed = JSON.parse(userRaw);
                                    if (parsed && parsed.id != null) {
                                      return String(parsed.id);
                                    }
                                    if (parsed && parsed.user && parsed.user.id != null) {
                                      return String(parsed.user.id);
                                    }
                                  } catch (ignored) {}
                                }
                              } catch (ignored) {}
                              return '';
                            })();
                            """.trimIndent()
                        ) { rawValue ->
                            onFinish(finishedUrl, decodeJsString(rawValue))
                        }
                    }
                }
                // onCreated runs before loadUrl, so the screen already holds the view and can
                // destroy it even during the first load.
                onCreated(this)
                loadUrl(url)
            }
        },
        update = { webView ->
            if (shouldLoadConsoleEntryUrl(webView.url, url)) {
                // Loads the requested url only while the WebView has no real page yet, so a
                // recomposition does not pull the user back from pages they navigated to.
                webView.loadUrl(url)
            }
        }
    )
}

// Unquotes the JSON-encoded string returned by evaluateJavascript; blank results become null
private fun decodeJsString(rawValue: String?): String? {
    // For example, a raw value of "12345" in quotes becomes 12345, and the script's empty-string
    // result arrives as two quotes, strips to blank and yields null. A null rawValue stays null.
    return rawValue
        ?.trim()
        ?.removePrefix("\"")
        ?.removeSuffix("\"")
        ?.replace("\\u003C", "<")
        ?.replace("\\n", "\n")
        ?.replace("\\\"", "\"")
        ?.replace("\\\\", "\\")
        ?.trim()
        ?.ifBlank { null }
}

/**
 * Clamps before dividing: 57 gives 0.57, -5 gives 0 and 140 gives 1.
 */
internal fun normalizeConsoleLoadingProgress(progress: Int): Float {
    return progress.coerceIn(0, 100) / 100f
}

internal fun resolveConsoleLoadingUiState(
    webProgressPercent: Int,
    isSyncing: Boolean,
    syncProgress: Float,
    syncMessage: String
): ConsoleLoadingUiState {
    val webProgress = normalizeConsoleLoadingProgress(webProgressPercent)
    // While syncing, the bar never falls below the page progress: syncProgress 0.3 with the page
    // at 80 percent shows 0.8. A blank syncMessage falls back to the default text.
    return if (isSyncing) {
        ConsoleLoadingUiState(
            showProgress = true,
            progress = syncProgress.coerceIn(0f, 1f).coerceAtLeast(webProgress),
            showBlockingOverlay = false,
            showStatusCard = true,
            message = syncMessage.ifBlank { "正在读取真实额度..." }
        )
    } else {
        // Outside syncing, both the bar and the card disappear once the page reaches 100. Below 12
        // percent, for example at 10 (0.1), the state shows the blocking overlay.
        ConsoleLoadingUiState(
            showProgress = webProgress < 1f,
            progress = webProgress,
            showBlockingOverlay = webProgress < 0.12f,
            showStatusCard = webProgress < 1f,
            message = "页面加载中..."
        )
    }
}

/**
 * The decision depends only on currentUrl: true for null, blank or about:blank, false for any
 * loaded page.
 */
internal fun shouldLoadConsoleEntryUrl(currentUrl: String?, requestedUrl: String): Boolean {
    return currentUrl.isNullOrBlank() || currentUrl == "about:blank"
}
