/*
 * Turns multi-line header text into an insertion-ordered map, with one Name: Value pair per
 * non-blank trimmed line.
 */
package com.valtevio.android.data.network

object HeaderParser {
    fun parse(rawText: String): Map<String, String> {
        val headers = linkedMapOf<String, String>()

        rawText.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { line ->
                val separatorIndex = line.indexOf(':')
                // The text is split at the first colon only, so values may contain colons. A line
                // with no colon, or one that starts with a colon, throws IllegalArgumentException.
                require(separatorIndex > 0) { "请求头格式错误：$line" }
                val key = line.substring(0, separatorIndex).trim()
                val value = line.substring(separatorIndex + 1).trim()
                require(key.isNotEmpty()) { "请求头格式错误：$line" }
                // If a name appears twice, the last value wins, and the entry keeps its first
                // position in the linked map.
                headers[key] = value
            }

        return headers
    }
}
