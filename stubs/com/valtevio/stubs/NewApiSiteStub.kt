// Stand-in for the New API site (an API-quota relay site), which can't be had here. It is a small
// in-process HTTP server on 127.0.0.1 for Robolectric tests and the start command. It serves only
// the paths the app calls, and every answer is computed from the stub's own state.
package com.valtevio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class NewApiSiteStub {
    private class User(
        val id: Int, val username: String, val password: String,
        var quota: Long, var usedQuota: Long, val unlimited: Boolean,
    ) {
        var accessToken: String? = null // none until GET /api/user/token issues one, as on the site
        var requestCount = 0L
    }

    private class Key(val name: String, val granted: Long, var used: Long)

    private class Reply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap())

    private val lock = Any()
    private val users = LinkedHashMap<Int, User>()
    private val sessions = HashMap<String, Int>()
    private val keys = HashMap<String, Key>()
    private var pendingRateLimited = 0
    private var retryAfterSeconds = 0L
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val startTime = System.currentTimeMillis() / 1000

    @Volatile var quotaPerUnit: Double = 500000.0
    @Volatile var quotaDisplayType: String = "USD"
    @Volatile var displayInCurrency: Boolean = true
    @Volatile var usdExchangeRate: Double = 7.3
    @Volatile var customCurrencySymbol: String = "¤"
    @Volatile var customCurrencyExchangeRate: Double = 1.0
    @Volatile var systemName: String = "New API"
    @Volatile var version: String = "v0.9.0-stub"

    val baseUrl: String
        get() = "http://127.0.0.1:" + (server ?: error("NewApiSiteStub is not started")).address.port

    fun start(port: Int = 0): NewApiSiteStub {
        check(server == null) { "NewApiSiteStub is already started" }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "new-api-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> serve(exchange) }
            setExecutor(pool)
            start()
        }
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    fun addUser(username: String, password: String, quota: Long, usedQuota: Long = 0, unlimited: Boolean = false): Int =
        synchronized(lock) {
            require(users.values.none { it.username == username }) { "user $username exists" }
            val id = (users.keys.maxOrNull() ?: 0) + 1
            users[id] = User(id, username, password, quota, usedQuota, unlimited)
            id
        }

    // The site stores keys without their "sk-" prefix, so "sk-abc" and "abc" are the same key.
    fun addKey(key: String, granted: Long, used: Long = 0): Unit = synchronized(lock) {
        keys[key.removePrefix("sk-")] = Key("key-${keys.size + 1}", granted, used)
    }

    fun spendKey(key: String, amount: Long): Unit = synchronized(lock) {
        (keys[key.removePrefix("sk-")] ?: error("unknown key")).used += amount
    }

    fun spendUser(userId: Int, amount: Long): Unit = synchronized(lock) {
        val user = users[userId] ?: error("unknown user $userId")
        if (!user.unlimited) user.quota -= amount
        user.usedQuota += amount
        user.requestCount++
    }

    fun rateLimitNext(retryAfterSeconds: Long, count: Int = 1): Unit = synchronized(lock) {
        this.retryAfterSeconds = retryAfterSeconds
        pendingRateLimited = count
    }

    /** Does what POST /api/user/login does; returns the cookie as the app sends it ("session=..."), or null. */
    fun login(username: String, password: String): String? = synchronized(lock) {
        val user = users.values.firstOrNull { it.username == username && it.password == password } ?: return null
        val sid = randomString(32)
        sessions[sid] = user.id
        "session=$sid"
    }

    fun endSession(cookie: String): Unit = synchronized(lock) {
        sessions.remove(sessionIdOf(cookie) ?: cookie.trim())
    }

    fun revokeToken(userId: Int): Unit = synchronized(lock) { users[userId]?.accessToken = null }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: Exception) {
            fail(500, e.toString())
        }
        exchange.use {
            reply.headers.forEach { (name, value) -> it.responseHeaders.add(name, value) }
            val html = reply.body.startsWith("<")
            it.responseHeaders.set("Content-Type", if (html) "text/html; charset=utf-8" else "application/json; charset=utf-8")
            val bytes = reply.body.toByteArray()
            it.sendResponseHeaders(reply.status, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath
        val known = path in setOf("/api/usage/token", "/api/usage/token/", "/api/status", "/api/user/login",
            "/api/user/self", "/api/user/token", "/", "/login", "/console") || path.startsWith("/console/")
        if (!known) return fail(404, "Not Found: $path")
        if (ex.requestMethod != if (path == "/api/user/login") "POST" else "GET") return fail(405, "Method Not Allowed")
        return synchronized(lock) {
            when (path) {
                "/api/usage/token", "/api/usage/token/" -> rateLimited() ?: tokenUsage(ex)
                "/api/status" -> Reply(200, status().toString(), mapOf("X-New-Api-Version" to version))
                "/api/user/login" -> loginRequest(ex)
                "/api/user/self" -> rateLimited() ?: self(ex)
                "/api/user/token" -> userToken(ex)
                else -> Reply(200, page())
            }
        }
    }

    /**
     * A 429 comes only from the count set by rateLimitNext, and only on the two paths that call
     * this. The site, by contrast, limits by how often requests arrive.
     */
    private fun rateLimited(): Reply? {
        if (pendingRateLimited <= 0) return null
        pendingRateLimited--
        return Reply(429, failure("请求过于频繁，请稍后再试"), mapOf("Retry-After" to retryAfterSeconds.toString()))
    }

    private fun tokenUsage(ex: HttpExchange): Reply {
        val auth = ex.requestHeaders.getFirst("Authorization")?.trim() ?: return fail(401, "No Authorization header")
        val parts = auth.split(" ").filter { it.isNotEmpty() }
        if (parts.size != 2 || !parts[0].equals("Bearer", ignoreCase = true)) return fail(401, "Invalid Bearer token")
        val key = keys[parts[1].removePrefix("sk-")] ?: return fail(401, "无效的令牌")
        // Unlimited keys, model limits and expiry are not modelled here. unlimited_quota,
        // model_limits, model_limits_enabled and expires_at are fixed values, where the site
        // reports the key's own settings; only the granted and used amounts vary.
        return ok(
            obj("code" to true, "message" to "ok", "data" to obj(
                "object" to "token_usage", "name" to key.name,
                "total_granted" to key.granted, "total_used" to key.used, "total_available" to key.granted - key.used,
                "unlimited_quota" to false, "model_limits" to obj(), "model_limits_enabled" to false, "expires_at" to 0,
            ))
        )
    }

    /**
     * Only the name, version, start time and quota display and currency fields are given. The
     * site's status answer carries many more settings.
     */
    private fun status() = obj("success" to true, "message" to "", "data" to obj(
        "version" to version, "start_time" to startTime, "system_name" to systemName,
        "quota_per_unit" to quotaPerUnit, "quota_display_type" to quotaDisplayType,
        "display_in_currency" to displayInCurrency, "usd_exchange_rate" to usdExchangeRate,
        "custom_currency_symbol" to customCurrencySymbol, "custom_currency_exchange_rate" to customCurrencyExchangeRate,
    ))

    // Like the site, a failed login still answers 200, with success false.
    private fun loginRequest(ex: HttpExchange): Reply {
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject }.getOrNull()
        val username = (body?.get("username") as? JsonPrimitive)?.contentOrNull
        val password = (body?.get("password") as? JsonPrimitive)?.contentOrNull
        if (username.isNullOrEmpty() || password.isNullOrEmpty()) return Reply(200, failure("无效的参数"))
        val cookie = login(username, password) ?: return Reply(200, failure("用户名或密码错误，或用户已被封禁"))
        val user = users.getValue(sessions.getValue(cookie.removePrefix("session=")))
        val data = obj("id" to user.id, "username" to user.username, "display_name" to user.username)
        return Reply(200, obj("success" to true, "message" to "", "data" to data).toString(),
            mapOf("Set-Cookie" to "$cookie; Path=/; Max-Age=2592000; HttpOnly; SameSite=Strict"))
    }

    // The site's user auth: the session cookie, else the access token ("Bearer " optional); then
    // New-Api-User, when required or present, must name that same user.
    private fun authenticate(ex: HttpExchange, requireUserHeader: Boolean): Pair<User?, Reply?> {
        val sid = ex.requestHeaders["Cookie"].orEmpty().firstNotNullOfOrNull { sessionIdOf(it) }
        var user = sid?.let { sessions[it] }?.let { users[it] }
        if (user == null) {
            val token = ex.requestHeaders.getFirst("Authorization")?.trim()?.removePrefix("Bearer ")?.trim()
            if (token.isNullOrEmpty()) return null to fail(401, "无权进行此操作，未登录且未提供 access token")
            user = users.values.firstOrNull { it.accessToken == token }
                ?: return null to fail(401, "无权进行此操作，access token 无效")
        }
        val header = ex.requestHeaders.getFirst("New-Api-User")?.trim()
        if (header.isNullOrEmpty()) {
            return if (requireUserHeader) null to fail(401, "无权进行此操作，未提供 New-Api-User") else user to null
        }
        val id = header.toIntOrNull() ?: return null to fail(401, "无权进行此操作，New-Api-User 格式错误")
        if (id != user.id) return null to fail(401, "无权进行此操作，New-Api-User 与登录用户不匹配")
        return user to null
    }

    private fun self(ex: HttpExchange): Reply {
        val (user, denied) = authenticate(ex, requireUserHeader = true)
        if (user == null) return denied!!
        return ok(obj("success" to true, "message" to "", "data" to obj(
            "id" to user.id, "username" to user.username, "display_name" to user.username,
            "quota" to user.quota, "used_quota" to user.usedQuota, "unlimited_quota" to user.unlimited,
            "request_count" to user.requestCount,
        )))
    }

    // As on the site, each call issues a fresh access token, replacing the previous one.
    private fun userToken(ex: HttpExchange): Reply {
        val (user, denied) = authenticate(ex, requireUserHeader = false)
        if (user == null) return denied!!
        val token = randomString(32)
        user.accessToken = token
        return ok(obj("success" to true, "message" to "", "data" to token))
    }

    // The generator meta is what the app's HTML check looks for; the form logs in like the site's page,
    // keeping the user in localStorage under "user" where the app's WebView reads the id.
    private fun page(): String {
        val title = systemName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        // Every page path (/, /login, /console and anything under /console/) gets this same small
        // login form. The site instead serves its full web front end, which draws the console in
        // the browser.
        return """<!doctype html><html lang="zh"><head><meta charset="utf-8">
<meta name="generator" content="new-api"><title>$title</title></head><body><div id="root">
<form id="f"><input name="username"><input name="password" type="password"><button>登录</button></form>
<script>document.getElementById('f').onsubmit=async function(e){e.preventDefault();
var r=await fetch('/api/user/login',{method:'POST',headers:{'Content-Type':'application/json'},
body:JSON.stringify({username:this.username.value,password:this.password.value})});var d=await r.json();
if(d.success){localStorage.setItem('user',JSON.stringify(d.data));location.href='/console';}else alert(d.message);};</script>
</div></body></html>"""
    }

    private fun ok(body: JsonObject) = Reply(200, body.toString())

    private fun failure(message: String) = obj("success" to false, "message" to message).toString()

    private fun fail(status: Int, message: String) = Reply(status, failure(message))

    private companion object {
        private val random = SecureRandom()
        private const val ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

        fun randomString(length: Int) = String(CharArray(length) { ALPHABET[random.nextInt(ALPHABET.length)] })

        // Finds the "session" value in a Cookie header ("a=b; session=..."); null if absent.
        fun sessionIdOf(cookie: String): String? = cookie.split(';').map { it.trim() }
            .firstOrNull { it.startsWith("session=") }?.removePrefix("session=")?.takeIf { it.isNotEmpty() }

        fun obj(vararg fields: Pair<String, Any>): JsonObject = JsonObject(fields.associate { (name, value) ->
            name to when (value) {
                is JsonElement -> value
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                is String -> JsonPrimitive(value)
                else -> JsonNull
            }
        })
    }
}
