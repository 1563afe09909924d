/*
 * Sends account and sync requests to a cloud server as JSON over HTTP POST and turns the replies
 * into session objects and local database entities. register and login share one credential call.
 * syncPush serializes local endpoints, snapshots, history and deleted ids, then reads the server's
 * returned lists with parsers that mirror the serializers. Every request goes through postJson,
 * which runs the blocking OkHttp call on the IO dispatcher, throws QuotaHttpException on a
 * non-success status and parses the body as a JSON object. The field readers are lenient for
 * strings, which default to empty, but required numbers, booleans, objects and arrays throw when
 * absent or invalid.
 */
package com.valtevio.android.data.cloud

import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.QuotaHistoryEntity
import com.valtevio.android.data.local.QuotaSnapshotEntity
import com.valtevio.android.data.network.QuotaHttpException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The URL, HTTP client and parser are fixed at construction and can be swapped through the
 * constructor. The default client caps connect, read and whole-call time at 20 seconds each, so a
 * stalled server surfaces as an IOException thrown out of postJson.
 */
class CloudApiClient(
    // The valtevio.cloud.baseUrl system property points a run at another server.
    private val baseUrl: String = System.getProperty("valtevio.cloud.baseUrl", "http://203.0.113.10:8000"),
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json {
        ignoreUnknownKeys = true
        /**
         * Lenient parsing lets postJson accept replies that are not strict JSON, such as unquoted
         * string values.
         */
        isLenient = true
    }
) {
    // register and login post the same three fields and read the same reply shape; only the path
    // differs, so changes to session parsing belong in auth.
    suspend fun register(username: String, password: String, deviceName: String): CloudSession {
        return auth("/auth/register", username, password, deviceName)
    }

    suspend fun login(username: String, password: String, deviceName: String): CloudSession {
        return auth("/auth/login", username, password, deviceName)
    }

    // The token is sent as a Bearer header. The reply's lists come from the server and are parsed
    // independently of what was pushed.
    suspend fun syncPush(token: String, request: CloudSyncPush): CloudSyncResponse {
        val payload = buildJsonObject {
            put("deviceId", request.deviceId)
            put("deviceName", request.deviceName)
            // Ids are written in the order given, without de-duplication, so a repeated id is sent
            // twice.
            put("deletedEndpointIds", JsonArray(request.deletedEndpointIds.map { JsonPrimitive(it) }))
            put("endpoints", JsonArray(request.endpoints.map(::endpointToJson)))
            put("snapshots", JsonArray(request.snapshots.map(::snapshotToJson)))
            put("history", JsonArray(request.history.map(::historyToJson)))
        }
        val responseJson = postJson(path = "/sync/push", token = token, payload = payload)
        return parseSyncResponse(responseJson)
    }

    private suspend fun auth(
        path: String,
        username: String,
        password: String,
        deviceName: String
    ): CloudSession {
        val payload = buildJsonObject {
            put("username", username)
            put("password", password)
            put("deviceName", deviceName)
        }
        // A null token keeps the Authorization header off, because no session exists before these
        // calls.
        val responseJson = postJson(path = path, token = null, payload = payload)
        // A reply without a user object throws. The string fields below fall back to empty when
        // missing, but createdAtEpochMillis must be present and numeric or auth throws.
        val user = objectAt(responseJson, "user")
        return CloudSession(
            accessToken = stringAt(responseJson, "accessToken"),
            tokenType = stringAt(responseJson, "tokenType"),
            userId = stringAt(user, "id"),
            username = stringAt(user, "username"),
            createdAtEpochMillis = longAt(user, "createdAtEpochMillis")
        )
    }

    private suspend fun postJson(
        path: String,
        token: String?,
        payload: JsonObject
    ): JsonObject = withContext(Dispatchers.IO) {
        val url = baseUrl.trimEnd('/') + path
        val request = Request.Builder()
            .url(url)
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .apply {
                // A blank token is treated like null, so an empty string never produces a bare
                // "Bearer " header.
                if (!token.isNullOrBlank()) {
                    header("Authorization", "Bearer $token")
                }
            }
            .build()
        // execute blocks the thread, which is why the whole function runs under Dispatchers.IO.
        // use closes the response on every path, including the throws below.
        client.newCall(request).execute().use { response ->
            val body = response.body.string()
            // The body is read before the status check so that the server's error text travels in
            // the exception alongside the status code.
            if (!response.isSuccessful) {
                throw QuotaHttpException(response.code, body, null)
            }
            // A body that parses but whose top level is not an object, such as an array, also
            // lands here and gets the same fixed message. The parser's own exception is not
            // attached.
            runCatching { json.parseToJsonElement(body).jsonObject }
                .getOrElse {
                    throw IllegalStateException("云端接口返回内容不是有效 JSON。")
                }
        }
    }

    // All four keys are required: a missing one makes arrayAt throw, and any array element that is
    // not an object makes jsonObject throw.
    private fun parseSyncResponse(root: JsonObject): CloudSyncResponse {
        return CloudSyncResponse(
            serverTimeEpochMillis = longAt(root, "serverTimeEpochMillis"),
            endpoints = arrayAt(root, "endpoints").map { element -> parseEndpoint(element.jsonObject) },
            snapshots = arrayAt(root, "snapshots").map { element -> parseSnapshot(element.jsonObject) },
            history = arrayAt(root, "history").map { element -> parseHistory(element.jsonObject) }
        )
    }

    // The key names here must match parseEndpoint exactly, because the server's reply is read back
    // with those same names. A renamed key would parse as an empty string or throw.
    private fun endpointToJson(endpoint: EndpointConfigEntity): JsonObject = buildJsonObject {
        put("id", endpoint.id)
        put("name", endpoint.name)
        put("url", endpoint.url)
        put("apiKey", endpoint.apiKey)
        put("platformType", endpoint.platformType)
        put("endpointMode", endpoint.endpointMode)
        put("authMode", endpoint.authMode)
        put("baseUrl", endpoint.baseUrl)
        put("consoleUrl", endpoint.consoleUrl)
        put("loginUrl", endpoint.loginUrl)
        put("authState", endpoint.authState)
        put("authSessionKey", endpoint.authSessionKey)
        put("detectedFeaturesJson", endpoint.detectedFeaturesJson)
        put("httpMethod", endpoint.httpMethod)
        put("headersText", endpoint.headersText)
        put("bodyTemplate", endpoint.bodyTemplate)
        put("totalQuotaPath", endpoint.totalQuotaPath)
        put("remainingQuotaPath", endpoint.remainingQuotaPath)
        put("dailyQuotaPath", endpoint.dailyQuotaPath)
        put("logsArrayPath", endpoint.logsArrayPath)
        put("logAmountPath", endpoint.logAmountPath)
        put("logModelPath", endpoint.logModelPath)
        put("logTimePath", endpoint.logTimePath)
        // The Float is written as a JSON number and read back as a double, then narrowed; for
        // example, 0.8f goes out as 0.8 and returns as 0.8f.
        put("quotaAlertThresholdRatio", endpoint.quotaAlertThresholdRatio)
        put("lastAlertBucketKey", endpoint.lastAlertBucketKey)
        put("isActive", endpoint.isActive)
        // A missing refresh time is written as an explicit JSON null rather than left out;
        // longOrNullAt reads both forms as null.
        putNullable("lastRefreshAtEpochMillis", endpoint.lastRefreshAtEpochMillis)
        put("createdAtEpochMillis", endpoint.createdAtEpochMillis)
        put("updatedAtEpochMillis", endpoint.updatedAtEpochMillis)
    }

    private fun snapshotToJson(snapshot: QuotaSnapshotEntity): JsonObject = buildJsonObject {
        put("endpointId", snapshot.endpointId)
        put("endpointName", snapshot.endpointName)
        putNullable("totalQuota", snapshot.totalQuota)
        putNullable("remainingQuota", snapshot.remainingQuota)
        putNullable("dailyQuota", snapshot.dailyQuota)
        put("quotaSource", snapshot.quotaSource)
        put("isUnlimited", snapshot.isUnlimited)
        put("rawQuotaUnit", snapshot.rawQuotaUnit)
        put("totalQuotaText", snapshot.totalQuotaText)
        put("remainingQuotaText", snapshot.remainingQuotaText)
        put("dailyQuotaText", snapshot.dailyQuotaText)
        put("updatedAtEpochMillis", snapshot.updatedAtEpochMillis)
    }

    private fun historyToJson(history: QuotaHistoryEntity): JsonObject = buildJsonObject {
        put("endpointId", history.endpointId)
        put("timestampEpochMillis", history.timestampEpochMillis)
        putNullable("totalQuota", history.totalQuota)
        putNullable("remainingQuota", history.remainingQuota)
        putNullable("dailyQuota", history.dailyQuota)
    }

    // Every string field tolerates absence and becomes empty. The threshold, isActive and both
    // creation and update times are strict and throw if missing or malformed.
    private fun parseEndpoint(root: JsonObject): EndpointConfigEntity = EndpointConfigEntity(
        id = stringAt(root, "id"),
        name = stringAt(root, "name"),
        url = stringAt(root, "url"),
        apiKey = stringAt(root, "apiKey"),
        platformType = stringAt(root, "platformType"),
        endpointMode = stringAt(root, "endpointMode"),
        authMode = stringAt(root, "authMode"),
        baseUrl = stringAt(root, "baseUrl"),
        consoleUrl = stringAt(root, "consoleUrl"),
        loginUrl = stringAt(root, "loginUrl"),
        authState = stringAt(root, "authState"),
        authSessionKey = stringAt(root, "authSessionKey"),
        detectedFeaturesJson = stringAt(root, "detectedFeaturesJson"),
        httpMethod = stringAt(root, "httpMethod"),
        headersText = stringAt(root, "headersText"),
        bodyTemplate = stringAt(root, "bodyTemplate"),
        totalQuotaPath = stringAt(root, "totalQuotaPath"),
        remainingQuotaPath = stringAt(root, "remainingQuotaPath"),
        dailyQuotaPath = stringAt(root, "dailyQuotaPath"),
        logsArrayPath = stringAt(root, "logsArrayPath"),
        logAmountPath = stringAt(root, "logAmountPath"),
        logModelPath = stringAt(root, "logModelPath"),
        logTimePath = stringAt(root, "logTimePath"),
        quotaAlertThresholdRatio = doubleAt(root, "quotaAlertThresholdRatio").toFloat(),
        lastAlertBucketKey = stringAt(root, "lastAlertBucketKey"),
        isActive = booleanAt(root, "isActive"),
        lastRefreshAtEpochMillis = longOrNullAt(root, "lastRefreshAtEpochMillis"),
        createdAtEpochMillis = longAt(root, "createdAtEpochMillis"),
        updatedAtEpochMillis = longAt(root, "updatedAtEpochMillis")
    )

    // Quota amounts may be null, which the snapshot keeps as unknown rather than zero;
    // updatedAtEpochMillis is required.
    private fun parseSnapshot(root: JsonObject): QuotaSnapshotEntity = QuotaSnapshotEntity(
        endpointId = stringAt(root, "endpointId"),
        endpointName = stringAt(root, "endpointName"),
        totalQuota = doubleOrNullAt(root, "totalQuota"),
        remainingQuota = doubleOrNullAt(root, "remainingQuota"),
        dailyQuota = doubleOrNullAt(root, "dailyQuota"),
        quotaSource = stringAt(root, "quotaSource"),
        isUnlimited = booleanAt(root, "isUnlimited"),
        rawQuotaUnit = stringAt(root, "rawQuotaUnit"),
        totalQuotaText = stringAt(root, "totalQuotaText"),
        remainingQuotaText = stringAt(root, "remainingQuotaText"),
        dailyQuotaText = stringAt(root, "dailyQuotaText"),
        updatedAtEpochMillis = longAt(root, "updatedAtEpochMillis")
    )

    // Only endpointId and the timestamp are mandatory here: a missing endpointId becomes empty,
    // while a missing timestamp throws.
    private fun parseHistory(root: JsonObject): QuotaHistoryEntity = QuotaHistoryEntity(
        endpointId = stringAt(root, "endpointId"),
        timestampEpochMillis = longAt(root, "timestampEpochMillis"),
        totalQuota = doubleOrNullAt(root, "totalQuota"),
        remainingQuota = doubleOrNullAt(root, "remainingQuota"),
        dailyQuota = doubleOrNullAt(root, "dailyQuota")
    )

    // Throws if the key is absent. A present value that is not an object makes jsonObject throw
    // IllegalArgumentException instead.
    private fun objectAt(root: JsonObject, key: String): JsonObject {
        return root[key]?.jsonObject
            ?: throw IllegalStateException("云端接口缺少字段：$key")
    }

    private fun arrayAt(root: JsonObject, key: String): JsonArray {
        return root[key]?.jsonArray
            ?: throw IllegalStateException("云端接口缺少字段：$key")
    }

    // Absent keys and JSON null both give "", so {"name": null} and {} parse alike. A nested
    // object or array under the key still throws from jsonPrimitive.
    private fun stringAt(root: JsonObject, key: String): String {
        return root[key]?.jsonPrimitive?.contentOrNull.orEmpty()
    }

    // A missing key throws the message below. A present but non-numeric value, including JSON
    // null, throws from long itself, not from this line.
    private fun longAt(root: JsonObject, key: String): Long {
        return root[key]?.jsonPrimitive?.long
            ?: throw IllegalStateException("云端接口字段无效：$key")
    }

    // Missing keys and JSON null both yield null, and so does unparsable content: "abc" or "12.5"
    // give null, while "12" gives 12.
    private fun longOrNullAt(root: JsonObject, key: String): Long? {
        val element = root[key] ?: return null
        if (element is JsonNull) return null
        return element.jsonPrimitive.longOrNull
    }

    private fun doubleAt(root: JsonObject, key: String): Double {
        return root[key]?.jsonPrimitive?.doubleOrNull
            ?: throw IllegalStateException("云端接口字段无效：$key")
    }

    // Same rules as longOrNullAt but for decimals: "12.5" gives 12.5 and "n/a" gives null.
    private fun doubleOrNullAt(root: JsonObject, key: String): Double? {
        val element = root[key] ?: return null
        if (element is JsonNull) return null
        return element.jsonPrimitive.doubleOrNull
    }

    // Only true or false are accepted. A missing key throws the message below, and other content
    // throws from boolean.
    private fun booleanAt(root: JsonObject, key: String): Boolean {
        return root[key]?.jsonPrimitive?.boolean
            ?: throw IllegalStateException("云端接口字段无效：$key")
    }

    private fun JsonObjectBuilder.putNullable(
        key: String,
        value: Long?
    ) {
        // Writes an explicit JSON null for a missing value instead of leaving the key out, so the
        // server always receives every field.
        put(key, value?.let(::JsonPrimitive) ?: JsonNull)
    }

    private fun JsonObjectBuilder.putNullable(
        key: String,
        value: Double?
    ) {
        put(key, value?.let(::JsonPrimitive) ?: JsonNull)
    }

    companion object {
        /**
         * toRequestBody encodes the payload text with this charset, so non-ASCII names are sent as
         * UTF-8.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
