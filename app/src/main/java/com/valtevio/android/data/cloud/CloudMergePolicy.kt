/*
 * Picks the endpoint record to keep when a cloud copy arrives, keeping local login state only for
 * console real-quota endpoints.
 */
package com.valtevio.android.data.cloud

import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.model.EndpointMode

fun mergeCloudEndpoint(
    existingLocal: EndpointConfigEntity?,
    remote: EndpointConfigEntity
): EndpointConfigEntity {
    if (existingLocal == null) return remote
    if (EndpointMode.from(remote.endpointMode) != EndpointMode.CONSOLE_REAL_QUOTA) return remote
    // Cloud data wins everywhere else, but this device's auth fields are kept.
    return remote.copy(
        authState = existingLocal.authState,
        authSessionKey = existingLocal.authSessionKey
    )
}
