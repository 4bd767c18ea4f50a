/*
 * Fetches a model file over HTTP into the given directory, appending to a leftover partial file
 * when ModelRange reports that the server's response continues it, and restarting from zero
 * otherwise. Bytes are written only to the partial file, which must reach exactly the expected
 * length and SHA-256 digest before an atomic move turns it into the model file. installed checks
 * the model file's length only, while verified also hashes the whole file.
 */
package com.zalvazo.vision

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads the Gemma model, resuming a partial file, and checks its SHA-256 digest. */
class ModelDownloader(
    directory: File,
    private val url: String,
    private val bytes: Long,
    private val sha256: String,
) {
    val model = File(directory, "gemma-4-E4B-it.litertlm")
    val partial = File(directory, "gemma-4-E4B-it.part")
    private val client = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

    fun installed(): Boolean = model.isFile && model.length() == bytes

    fun verified(): Boolean = installed() && digest(model) == sha256

    init { directory.mkdirs() }

    suspend fun download(
        verifying: () -> Unit = {},
        progress: suspend (Long) -> Unit,
    ): Path = withContext(Dispatchers.IO) {
        // A partial file longer than the expected size cannot be a prefix of the model, so it is
        // deleted and the download starts over.
        if (partial.length() > bytes) partial.delete()
        var resume = partial.length()
        // When the partial file already holds every byte, no request is made and it goes straight
        // to the length and digest checks.
        if (resume < bytes) {
            val request = Request.Builder().url(url).apply {
                ModelRange.header(resume)?.let { header("Range", it) }
            }.build()
            client.newCall(request).execute().use { response ->
                val append = ModelRange.answer(
                    resume,
                    response.code,
                    response.header("Content-Range"),
                    bytes,
                ) == RangeAnswer.APPEND
                // Any answer other than APPEND means the body starts at byte zero, so the count
                // resets and the stream opens to overwrite rather than append.
                if (!append) resume = 0
                val body = response.body
                    ?: throw IOException("The download did not finish. Try again to resume.")
                var received = resume
                FileOutputStream(partial, append).use { output ->
                    body.byteStream().use { stream ->
                        val buffer = ByteArray(256 * 1024)
                        while (true) {
                            // Checking for cancellation before each read lets a cancelled download
                            // stop between chunks, keeping the bytes already written for a later
                            // resume.
                            currentCoroutineContext().ensureActive()
                            val read = stream.read(buffer)
                            if (read < 0) break
                            received += read
                            // For example, with bytes at 1000 and received at 900, a 200-byte read
                            // makes 1100, so the partial file is emptied and the next attempt
                            // starts fresh.
                            if (received > bytes) {
                                output.channel.truncate(0)
                                throw ModelDownloadException(DownloadFailure.SERVER, response.code)
                            }
                            output.write(buffer, 0, read)
                            progress(received)
                        }
                    }
                    output.fd.sync()
                }
            }
        }
        currentCoroutineContext().ensureActive()
        if (partial.length() != bytes) {
            throw IOException("The download did not finish. Try again to resume.")
        }
        verifying()
        // A digest mismatch deletes the partial file, because resuming from the same bad bytes
        // would fail the check again.
        if (digest(partial) != sha256) {
            partial.delete()
            throw ModelDownloadException(DownloadFailure.VERIFICATION)
        }
        currentCoroutineContext().ensureActive()
        Files.move(
            partial.toPath(),
            model.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    private fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so sha256 matches only when it is given in
        // lowercase.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
