/*
 * Resolves a dot-and-bracket path such as data.items[0].used against a kotlinx JSON tree. tokenize
 * turns the path into ordered key and index tokens. valueAt walks those tokens from the root and
 * stops with null at the first step that does not match.
 */
package com.valtevio.android.data.network

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object JsonPathResolver {
    fun valueAt(path: String, root: JsonElement): JsonElement? {
        val cleanPath = path.trim()
        // A blank path returns the root itself rather than null.
        if (cleanPath.isEmpty()) return root

        var current: JsonElement? = root
        for (token in tokenize(cleanPath)) {
            // A key applies only to an object and an index only to an array. A type mismatch, a
            // missing key or an out-of-range index (including a negative one) ends the walk with
            // null.
            current = when {
                token is Token.Key && current is JsonObject -> current[token.value]
                token is Token.Index && current is JsonArray -> current.getOrNull(token.value)
                else -> null
            }
            if (current == null) return null
        }
        return current
    }

    private fun tokenize(path: String): List<Token> {
        val tokens = mutableListOf<Token>()
        // Blank segments from doubled or edge dots are dropped, so "a..b" resolves like "a.b".
        val segments = path.split('.').filter { it.isNotBlank() }
        for (segment in segments) {
            var key = StringBuilder()
            var indexText = StringBuilder()
            var readingIndex = false

            // For example, "items[0][2]" emits Key(items), Index(0) and Index(2) in that order.
            for (char in segment) {
                when (char) {
                    '[' -> {
                        if (key.isNotEmpty()) {
                            tokens += Token.Key(key.toString())
                            key = StringBuilder()
                        }
                        readingIndex = true
                        indexText = StringBuilder()
                    }
                    ']' -> {
                        // Empty or non-numeric brackets add no token, so "items[x]" resolves the
                        // same as "items".
                        indexText.toString().toIntOrNull()?.let { tokens += Token.Index(it) }
                        readingIndex = false
                    }
                    else -> if (readingIndex) indexText.append(char) else key.append(char)
                }
            }

            if (key.isNotEmpty()) {
                tokens += Token.Key(key.toString())
            }
        }
        return tokens
    }

    private sealed interface Token {
        data class Key(val value: String) : Token
        data class Index(val value: Int) : Token
    }
}
