/*
 * Holds a probe's status code and body text, with headers defaulting to an empty map.
 */
package com.valtevio.android.data.model

data class ProbeResponse(
    val statusCode: Int,
    val body: String,
    val headers: Map<String, String> = emptyMap()
)
