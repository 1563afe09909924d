/*
 * Downloads an update APK into the app's private updates folder, checks it, and builds the intent
 * that hands it to the system installer. downloadApk is the entry point. It uses a four-part
 * ranged download when the manifest size exceeds 4 MiB and a HEAD probe reports byte ranges, and
 * one plain GET otherwise. Any failure of either path other than cancellation deletes the file and
 * retries once with the plain GET. The file's length and SHA-256 are then compared with the
 * manifest before progress reaches 1 and the file is returned.
 */
package com.valtevio.android.data.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Number of parallel ranged requests in the segmented path; the file is split into this many
 * nearly equal parts.
 */
private const val SEGMENT_COUNT = 4

/**
 * 4 MiB (4,194,304 bytes); the size check is strictly greater-than, so a file of exactly this size
 * still uses one stream.
 */
private const val SEGMENT_DOWNLOAD_THRESHOLD_BYTES = 4L * 1024L * 1024L

// Hex-encoded SHA-256 of the file contents.
private fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = input.read(buffer)
            // read returns -1 at end of stream, which ends the loop.
            if (count <= 0) {
                break
            }
            // Only the bytes actually read are hashed, so a short final read adds nothing left
            // over in the buffer from earlier reads.
            digest.update(buffer, 0, count)
        }
    }
    // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
}

/**
 * Every request in this class goes through httpClient; a new OkHttpClient is created for each
 * installer unless one is passed in.
 */
class AppUpdateInstaller(
    private val context: Context,
    private val httpClient: OkHttpClient = OkHttpClient(),
) {
    /**
     * Runs on the IO dispatcher. onProgress gets values in 0..1 and, in the segmented path, is
     * called from several IO coroutines at once, so callers must accept concurrent calls.
     */
    suspend fun downloadApk(
        manifest: AppUpdateManifest,
        onProgress: (Float) -> Unit = {},
    ): File = withContext(Dispatchers.IO) {
        // The result of mkdirs is ignored; if the folder can't be made, the later write throws
        // instead.
        val targetDir = File(context.filesDir, "updates").apply { mkdirs() }
        val targetFile = File(
            targetDir,
            manifest.fileName.ifBlank { "app-release.apk" },
        )
        // Comparing canonical parents keeps the file directly inside updates: names like
        // "../x.apk" or "sub/x.apk" resolve to another parent and are rejected before any network
        // call.
        val canonicalDir = targetDir.canonicalFile
        if (targetFile.canonicalFile.parentFile != canonicalDir) {
            throw IOException("安装包文件名无效。")
        }

        try {
            // Because && short-circuits, the HEAD probe is only sent when the declared size passes
            // the threshold.
            if (manifest.fileSize > SEGMENT_DOWNLOAD_THRESHOLD_BYTES &&
                serverSupportsRange(manifest.apkUrl)
            ) {
                downloadSegmented(manifest, targetFile, onProgress)
            } else {
                downloadSingle(manifest, targetFile, onProgress)
            }
        } catch (error: Throwable) {
            // A cancelled download stops here; any other failure falls back to a fresh
            // single-stream download.
            if (error is CancellationException) throw error
            // Clears partial or presized content before the retry writes from the start.
            targetFile.delete()
            downloadSingle(manifest, targetFile, onProgress)
        }

        // Runs after whichever path succeeded, including the retry, so both paths face the same
        // size and hash checks.
        validateDownloadedApk(manifest, targetFile)

        // Sent last, so the caller sees completion only after validation has passed.
        onProgress(1f)
        targetFile
    }

    /**
     * The authority is the package name plus ".fileprovider" and must match a FileProvider the app
     * declares. The read grant lets the installer open the content URI, and NEW_TASK allows
     * starting from a non-activity context.
     */
    fun buildInstallIntent(apkFile: File): Intent {
        val contentUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile,
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(contentUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private suspend fun downloadSingle(
        manifest: AppUpdateManifest,
        target: File,
        onProgress: (Float) -> Unit,
    ) {
        val request = Request.Builder()
            .url(manifest.apkUrl)
            .get()
            .build()

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("下载安装包失败：HTTP ${response.code}")
            }
            val body = response.body
            // The manifest size is preferred as the progress denominator. With no positive size it
            // uses Content-Length, which OkHttp reports as -1 when unknown. In that case no
            // progress is sent until downloadApk reports 1.
            val totalBytes = manifest.fileSize.takeIf { it > 0 } ?: body.contentLength()
            target.outputStream().use { output ->
                body.byteStream().use { inputStream ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var downloaded = 0L
                    while (true) {
                        val read = inputStream.read(buffer)
                        if (read <= 0) {
                            break
                        }
                        output.write(buffer, 0, read)
                        downloaded += read
                        if (totalBytes > 0) {
                            onProgress((downloaded.toFloat() / totalBytes).coerceIn(0f, 1f))
                        }
                    }
                }
            }
        }
    }

    private suspend fun downloadSegmented(
        manifest: AppUpdateManifest,
        target: File,
        onProgress: (Float) -> Unit,
    ) = coroutineScope {
        // Presizes the file to its full length so each segment can seek to its own offset and
        // write independently.
        RandomAccessFile(target, "rw").use { it.setLength(manifest.fileSize) }
        val downloaded = AtomicLong(0L)
        // Ceiling division. For 10,000,001 bytes each part is 2,500,001, giving ranges 0-2500000,
        // 2500001-5000001, 5000002-7500002 and 7500003-10000000, where the last range is clipped
        // by end.
        val segmentSize = (manifest.fileSize + SEGMENT_COUNT - 1) / SEGMENT_COUNT
        (0 until SEGMENT_COUNT).map { index ->
            val start = index.toLong() * segmentSize
            val end = minOf(manifest.fileSize - 1, start + segmentSize - 1)
            // If any part throws, awaitAll rethrows and coroutineScope cancels the other parts,
            // which sends downloadApk to the single-stream retry.
            async(Dispatchers.IO) {
                // An empty range only arises for tiny sizes; above the 4 MiB threshold all four
                // parts are non-empty.
                if (start > end) return@async
                downloadSegment(
                    url = manifest.apkUrl,
                    target = target,
                    start = start,
                    end = end,
                    totalSize = manifest.fileSize,
                    bytesDownloaded = downloaded,
                    onProgress = onProgress,
                )
            }
        }.awaitAll()
    }

    /**
     * Each part opens its own RandomAccessFile, so parts writing at different offsets never share
     * a file pointer.
     */
    private fun downloadSegment(
        url: String,
        target: File,
        start: Long,
        end: Long,
        totalSize: Long,
        bytesDownloaded: AtomicLong,
        onProgress: (Float) -> Unit,
    ) {
        val request = Request.Builder()
            .url(url)
            .addHeader("Range", "bytes=$start-$end")
            .get()
            .build()

        httpClient.newCall(request).execute().use { response ->
            if (response.code != 206) {
                throw IOException("分段下载失败：HTTP ${response.code}")
            }
            val body = response.body
            RandomAccessFile(target, "rw").use { output ->
                output.seek(start)
                body.byteStream().use { inputStream ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = inputStream.read(buffer)
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        // The shared AtomicLong sums bytes from all parts, so the fraction
                        // reflects overall progress rather than this part's progress.
                        val downloaded = bytesDownloaded.addAndGet(read.toLong())
                        onProgress((downloaded.toFloat() / totalSize).coerceIn(0f, 1f))
                    }
                }
            }
        }
    }

    /**
     * HEAD probe. A failed HEAD, or an Accept-Ranges header without "bytes", selects the
     * single-stream path. A thrown error here is caught by downloadApk, which also falls back.
     */
    private fun serverSupportsRange(url: String): Boolean {
        val request = Request.Builder()
            .url(url)
            .head()
            .build()

        return httpClient.newCall(request).execute().use { response ->
            response.isSuccessful && response.header("Accept-Ranges").orEmpty().contains("bytes", ignoreCase = true)
        }
    }

    private fun validateDownloadedApk(manifest: AppUpdateManifest, target: File) {
        // The size check is skipped when the manifest gives no positive size. The hash check is
        // skipped for a blank hash and ignores hex letter case.
        if (manifest.fileSize > 0 && target.length() != manifest.fileSize) {
            throw IOException("安装包大小校验失败。")
        }
        if (manifest.sha256.isNotBlank() && !target.sha256().equals(manifest.sha256, ignoreCase = true)) {
            throw IOException("安装包签名摘要校验失败。")
        }
    }

}
