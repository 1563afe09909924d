/*
 * An IllegalStateException subtype, so handlers for IllegalStateException also catch it. Its
 * message defaults to empty.
 */
package com.valtevio.android.data.network

class NewApiAuthRequiredException(message: String = "") : IllegalStateException(message)
