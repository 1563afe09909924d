// Stand-in for the app's update server (the host behind https://updates.example/update.json and the
// APK that manifest links to), which can't be had here. Serves one APK on 127.0.0.1, started in-process
// by the Robolectric tests and the start command: GET/HEAD /update.json gives the manifest
// in the fields parseUpdateManifest reads, GET/HEAD /app.apk gives the file, with single-range
// `Range: bytes=` support (206 + Content-Range) as AppUpdateInstaller's segmented download expects.
package com.valtevio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UpdateServerStub(
    apk: ByteArray,
    private val versionCode: Int,
    private val versionName: String,
    private val releaseNotes: String,
) {
    constructor(apk: File, versionCode: Int, versionName: String, releaseNotes: String) :
        this(apk.readBytes(), versionCode, versionName, releaseNotes)

    private val bytes = apk.copyOf()
    private val publishedAt = Instant.now().toString()
    private val ranges = AtomicInteger()
    private val wholes = AtomicInteger()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Lower-case hex SHA-256 of the served bytes (what the manifest says unless overridden). */
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    val fileSize: Long get() = bytes.size.toLong()

    /** When true, GET /update.json answers HTTP 500 with a short text body. */
    @Volatile var failManifest: Boolean = false
    /** When set, the manifest's sha256 is this value instead of the real digest. */
    @Volatile var sha256Override: String? = null
    @Volatile var forceUpdate: Boolean = false

    /** Count of GET /app.apk requests answered 206 from a Range header. */
    val rangeRequests: Int get() = ranges.get()
    /** Count of GET /app.apk requests answered 200 with the whole file. */
    val wholeFileRequests: Int get() = wholes.get()

    /** While set, GETs of the APK from past its first byte wait for it (a slow link), so a run sees a download under way. */
    @Volatile var holdRest: CountDownLatch? = null

    val baseUrl: String get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"
    val manifestUrl: String get() = "$baseUrl/update.json"
    val apkUrl: String get() = "$baseUrl/app.apk"

    fun start(port: Int = 0): UpdateServerStub {
        check(server == null) { "already started" }
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "update-server-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex ->
                try {
                    route(ex)
                } catch (e: Exception) {
                    System.err.println("UpdateServerStub: ${ex.requestMethod} ${ex.requestURI}: $e")
                } finally {
                    ex.close()
                }
            }
            executor = threads
            start()
        }
        pool = threads
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    fun manifestJson(): String = buildJsonObject {
        put("versionCode", versionCode)
        put("versionName", versionName)
        put("apkUrl", apkUrl)
        put("fileName", "app-release.apk")
        put("fileSize", fileSize)
        put("sha256", sha256Override ?: sha256)
        put("forceUpdate", forceUpdate)
        put("publishedAt", publishedAt)
        // The app reads releaseNotes as an array of strings: one entry per non-blank line.
        put("releaseNotes", JsonArray(releaseNotes.lines().filter { it.isNotBlank() }.map { JsonPrimitive(it.trim()) }))
    }.toString()

    private fun route(ex: HttpExchange) = when {
        ex.requestMethod != "GET" && ex.requestMethod != "HEAD" -> text(ex, 405, "method not allowed")
        ex.requestURI.path == "/update.json" && failManifest -> text(ex, 500, "update server error (stub)")
        ex.requestURI.path == "/update.json" -> reply(ex, 200, manifestJson().toByteArray(), "application/json")
        ex.requestURI.path == "/app.apk" -> serveApk(ex)
        else -> text(ex, 404, "not found")
    }

    private fun text(ex: HttpExchange, code: Int, msg: String) =
        reply(ex, code, "$msg\n".toByteArray(), "text/plain; charset=utf-8")

    private fun serveApk(ex: HttpExchange) {
        val type = "application/vnd.android.package-archive"
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val size = bytes.size.toLong()
        val range = ex.requestHeaders.getFirst("Range")?.let { parseRange(it.trim(), size) }
        if (ex.requestMethod == "GET" && (range?.firstOrNull() ?: 0L) > 0L) holdRest?.await(30, TimeUnit.SECONDS)
        when {
            range == null -> {
                if (ex.requestMethod == "GET") wholes.incrementAndGet()
                reply(ex, 200, bytes, type)
            }
            range.isEmpty() -> {
                ex.responseHeaders.set("Content-Range", "bytes */$size")
                reply(ex, 416, ByteArray(0), "text/plain")
            }
            else -> {
                ex.responseHeaders.set("Content-Range", "bytes ${range.first}-${range.last}/$size")
                if (ex.requestMethod == "GET") ranges.incrementAndGet()
                reply(ex, 206, bytes, type, range.first.toInt(), (range.last - range.first + 1).toInt())
            }
        }
    }

    /** null: no usable Range, serve the whole file; empty: unsatisfiable (416); else the byte span. */
    private fun parseRange(header: String, size: Long): LongRange? {
        val (a, b) = Regex("""bytes=(\d*)-(\d*)""").matchEntire(header)?.destructured ?: return null
        val first = if (a.isEmpty()) null else a.toLongOrNull() ?: return null
        val last = if (b.isEmpty()) null else b.toLongOrNull() ?: return null
        return when {
            first == null && last == null -> null
            first == null -> if (last == 0L || size == 0L) LongRange.EMPTY else maxOf(0L, size - last!!)..size - 1
            last != null && last < first -> null // an invalid range is ignored (RFC 9110 14.2)
            first >= size -> LongRange.EMPTY
            else -> first..minOf(last ?: (size - 1), size - 1)
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String, off: Int = 0, len: Int = body.size) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            // HttpServer sends no body for HEAD; Content-Length must be set by hand.
            ex.responseHeaders.set("Content-Length", len.toString())
            ex.sendResponseHeaders(code, -1)
            return
        }
        ex.sendResponseHeaders(code, if (len == 0) -1 else len.toLong())
        if (len > 0) ex.responseBody.write(body, off, len)
    }
}
