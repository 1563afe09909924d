// Stand-in for the app's cloud sync server that CloudApiClient (data/cloud) talks to:
// POST /auth/register, POST /auth/login and POST /sync/push. It keeps everything in memory in one
// HTTP server on 127.0.0.1; tests and the start command run it in-process. It is not the real
// server and keeps nothing between runs.
package com.valtevio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.TreeMap
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class CloudSyncStub {
    private class User(val id: String, val name: String, val salt: ByteArray, val hash: ByteArray, val createdAt: Long) {
        val endpoints = LinkedHashMap<String, JsonObject>()       // by "id"
        val snapshots = LinkedHashMap<String, JsonObject>()       // by "endpointId"
        val history = TreeMap<Pair<String, Long>, JsonObject>(compareBy({ it.first }, { it.second })) // by endpointId + time
    }

    /** Ends a request with [status] and {"detail": message}, the body CloudApiClient puts into its error. */
    private class Fail(val status: Int, message: String) : Exception(message)

    private val lock = Any()
    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, User>()
    private val random = SecureRandom()
    @Volatile private var server: HttpServer? = null

    val baseUrl: String get() = "http://127.0.0.1:" + (server ?: error("CloudSyncStub is not started")).address.port

    fun start(port: Int = 0): CloudSyncStub {
        check(server == null) { "CloudSyncStub is already started" }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
        return this
    }

    fun stop() { server?.stop(0); server = null }

    fun endpointIds(username: String): Set<String> = synchronized(lock) { users[username]?.endpoints?.keys?.toSet() ?: emptySet() }

    fun historyCount(username: String): Int = synchronized(lock) { users[username]?.history?.size ?: 0 }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val path = exchange.requestURI.path
            if (path !in ROUTES) throw Fail(404, "Not found: $path")
            if (exchange.requestMethod != "POST") {
                exchange.responseHeaders.set("Allow", "POST")
                throw Fail(405, "Method not allowed: ${exchange.requestMethod}")
            }
            200 to synchronized(lock) {
                when (path) {
                    "/auth/register" -> register(readObject(exchange))
                    "/auth/login" -> login(readObject(exchange))
                    else -> userFor(exchange).let { user -> push(user, readObject(exchange)) }
                }
            }
        } catch (fail: Fail) {
            fail.status to buildJsonObject { put("detail", fail.message) }
        } catch (e: Exception) {
            500 to buildJsonObject { put("detail", "Internal error: $e") }
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun register(request: JsonObject): JsonObject {
        val username = request.string("username")
        val password = request.string("password")
        if (username.isBlank()) throw Fail(400, "Username must not be blank")
        if (password.isEmpty()) throw Fail(400, "Password must not be empty")
        if (username in users) throw Fail(409, "Username already registered")
        val salt = ByteArray(16).also(random::nextBytes)
        val user = User(UUID.randomUUID().toString(), username, salt, hash(salt, password), System.currentTimeMillis())
        users[username] = user
        return session(user)
    }

    private fun login(request: JsonObject): JsonObject {
        val user = users[request.string("username")]
        val password = request.string("password")
        if (user == null || !MessageDigest.isEqual(user.hash, hash(user.salt, password))) {
            throw Fail(401, "Invalid username or password")
        }
        return session(user)
    }

    private fun session(user: User): JsonObject {
        val token = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = user
        return buildJsonObject {
            put("accessToken", token)
            put("tokenType", "bearer")
            putJsonObject("user") { put("id", user.id); put("username", user.name); put("createdAtEpochMillis", user.createdAt) }
        }
    }

    private fun userFor(exchange: HttpExchange): User {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty().trim()
        val token = header.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        return token?.let(tokens::get) ?: run {
            exchange.responseHeaders.set("WWW-Authenticate", "Bearer")
            throw Fail(401, if (token.isNullOrEmpty()) "Missing bearer token" else "Invalid or expired token")
        }
    }

    private fun push(user: User, request: JsonObject): JsonObject {
        request.string("deviceId"); request.string("deviceName")
        // Everything is checked before anything is stored, so a bad push changes nothing.
        val deleted = request.list("deletedEndpointIds").map {
            (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
                ?: throw Fail(400, "deletedEndpointIds must hold strings")
        }.toSet()
        val endpoints = request.objects("endpoints").onEach { it.string("id"); it.long("updatedAtEpochMillis") }
        val snapshots = request.objects("snapshots").onEach { it.string("endpointId"); it.long("updatedAtEpochMillis") }
        val history = request.objects("history").onEach { it.string("endpointId"); it.long("timestampEpochMillis") }

        for (id in deleted) {
            user.endpoints.remove(id)
            user.snapshots.remove(id)
            user.history.keys.removeIf { it.first == id }
        }
        // Within one push a deletion wins over an item for the same endpoint.
        endpoints.filter { it.string("id") !in deleted }.forEach { putNewer(user.endpoints, it.string("id"), it) }
        snapshots.filter { it.string("endpointId") !in deleted }.forEach { putNewer(user.snapshots, it.string("endpointId"), it) }
        history.filter { it.string("endpointId") !in deleted }
            .forEach { user.history[it.string("endpointId") to it.long("timestampEpochMillis")] = it }

        return buildJsonObject {
            put("serverTimeEpochMillis", System.currentTimeMillis())
            put("endpoints", JsonArray(user.endpoints.values.toList()))
            put("snapshots", JsonArray(user.snapshots.values.toList()))
            put("history", JsonArray(user.history.values.toList()))
        }
    }

    /** The pushed item replaces the stored one unless the stored one is strictly newer. */
    private fun putNewer(map: MutableMap<String, JsonObject>, key: String, incoming: JsonObject) {
        val stored = map[key]
        if (stored == null || incoming.long("updatedAtEpochMillis") >= stored.long("updatedAtEpochMillis")) map[key] = incoming
    }

    private fun hash(salt: ByteArray, password: String): ByteArray =
        MessageDigest.getInstance("SHA-256").apply { update(salt) }.digest(password.toByteArray(Charsets.UTF_8))

    private fun readObject(exchange: HttpExchange): JsonObject {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject
            ?: throw Fail(400, "Request body must be a JSON object")
    }

    private fun JsonObject.string(key: String): String =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw Fail(400, "Field '$key' must be a string")

    private fun JsonObject.long(key: String): Long =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
            ?: throw Fail(400, "Field '$key' must be an integer")

    private fun JsonObject.list(key: String): List<JsonElement> = when (val value = this[key]) {
        null, JsonNull -> emptyList()
        is JsonArray -> value
        else -> throw Fail(400, "Field '$key' must be an array")
    }

    private fun JsonObject.objects(key: String): List<JsonObject> =
        list(key).map { it as? JsonObject ?: throw Fail(400, "Items of '$key' must be objects") }

    companion object {
        private val ROUTES = setOf("/auth/register", "/auth/login", "/sync/push")
    }
}
