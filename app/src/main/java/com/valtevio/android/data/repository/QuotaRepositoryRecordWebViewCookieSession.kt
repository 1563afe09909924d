/*
 * Records a cookie-based WebView login for an endpoint and marks that endpoint's auth state as
 * ready, using the given time for both.
 */
package com.valtevio.android.data.repository

import com.valtevio.android.data.local.AuthSessionEntity
import com.valtevio.android.data.local.EndpointConfigEntity

internal suspend fun QuotaRepository.recordWebViewCookieSession(endpoint: EndpointConfigEntity, now: Long, token: String?) {
    // The boolean after true is set only when a non-blank token was captured.
    dao.upsertAuthSession(
        AuthSessionEntity(
            endpoint.id,
            "WEBVIEW_COOKIE",
            now,
            null,
            true,
            !token.isNullOrBlank(),
            "",
        ),
    )
    dao.updateAuthState(endpoint.id, "READY", now)
}
