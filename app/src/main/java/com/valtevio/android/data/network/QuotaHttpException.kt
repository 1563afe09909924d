/*
 * Exception for a non-2xx quota reply that keeps the status, body and retry delay; for 429 its
 * message names the wait, and otherwise it names the status code and body.
 */
package com.valtevio.android.data.network

class QuotaHttpException(
    val statusCode: Int,
    val body: String,
    val retryAfterSeconds: Long?,
) : IllegalStateException(messageFor(statusCode, body, retryAfterSeconds)) {
    companion object{
        private fun messageFor(statusCode: Int, body: String, retryAfterSeconds: Long?): String = if (statusCode == 429) {
            val suffix = retryAfterSeconds?.let { "请等待 $it 秒后再刷新。" } ?: "请稍后再刷新。"
            "请求过于频繁，已触发服务端限流。$suffix"
        } else {
            "请求失败，HTTP $statusCode。$body"
        }
    }
}
