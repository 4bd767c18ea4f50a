package com.zalvazo.media

import com.zalvazo.net.backendUrl
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.io.use
import kotlin.text.Charsets
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Bounded intake and fetch for GIF media.
 *
 * Gates, cheapest first:
 *   1. Declared Content-Length and observed bytes ≤ MAX_BYTES (streamed, never read unbounded)
 *   2. GIF87a/GIF89a magic, 1x1..2048x2048, 1..200 frames, no cross-frame pixel-count bomb
 */
object GifMedia {
    /**
     * Upper bound for both the streamed download and inspect(); a 10 MiB limit is 10,485,760
     * bytes.
     */
    const val MAX_BYTES = 10 * 1024 * 1024
    const val MAX_FRAMES = 200
    const val PREVIEW_EDGE = 320

    data class Bounds(val width: Int, val height: Int, val frames: Int)

    /**
     * Redirects are not followed, so a 3xx response fails the isSuccessful check instead of
     * leaving the signed host.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Reads at most [limit] bytes or fails. Streams in chunks so an oversized
     * object is rejected the moment it crosses the bound.
     */
    fun readBounded(input: InputStream, limit: Int = MAX_BYTES): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            // The limit is checked before each write, so the buffer never holds more than limit
            // bytes, e.g. 10,485,760.
            require(out.size() + n <= limit)
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /**
     * Validates GIF magic, logical screen bounds (1x1..2048x2048), frame
     * count (1..200), sub-frame placement and the total pixel count across frames.
     */
    fun inspect(data: ByteArray): Bounds {
        // 14 bytes covers a 6-byte header, a 7-byte screen descriptor and at least one block byte.
        require(data.size in 14..MAX_BYTES)
        val magic = String(data, 0, 6, Charsets.US_ASCII)
        require(magic == "GIF87a" || magic == "GIF89a")
        val width = word(data, 6)
        val height = word(data, 8)
        require(width in 1..2048 && height in 1..2048)
        // Blocks start after the 6-byte header and 7-byte screen descriptor, plus any global color
        // table.
        var pos = 13
        // A color table holds 3 * 2^(n+1) bytes; n = 7 gives 768.
        if (byte(data, 10) and 0x80 != 0) pos += 3 * (1 shl ((byte(data, 10) and 0x07) + 1))

        var frames = 0
        while (true) {
            when (byte(data, pos++)) {
                0x3B -> break                                 // trailer — clean end
                0x21 -> {                                     // extension block
                    byte(data, pos++)                         // label
                    pos = skipSubBlocks(data, pos)
                }
                0x2C -> {                                     // image block
                    val iw = word(data, pos)
                    val ih = word(data, pos + 2)
                    val w = word(data, pos + 4)
                    val h = word(data, pos + 6)
                    val fields = byte(data, pos + 8)
                    pos += 9
                    // Each frame must lie wholly inside the logical screen.
                    require(w > 0 && h > 0 && iw + w <= width && ih + h <= height)
                    frames += 1
                    // Uses the full screen area per frame: 2048 * 2048 = 4,194,304, so a
                    // maximum-size screen allows at most 15 frames.
                    require(frames <= MAX_FRAMES && width.toLong() * height * frames <= 64_000_000)
                    if (fields and 0x80 != 0) pos += 3 * (1 shl ((fields and 0x07) + 1)) // local color table
                    require(byte(data, pos++) in 2..8)         // LZW minimum code size
                    pos = skipSubBlocks(data, pos)
                }
                else -> throw IllegalArgumentException()
            }
        }
        require(frames > 0)
        return Bounds(width, height, frames)
    }

    private fun word(data: ByteArray, pos: Int): Int =
        byte(data, pos) or (byte(data, pos + 1) shl 8)

    private fun byte(data: ByteArray, pos: Int): Int {
        // Every read goes through this check, so truncated or overrunning data fails with
        // IllegalArgumentException, never an index error.
        require(pos in data.indices)
        return data[pos].toInt() and 0xFF
    }

    private fun skipSubBlocks(data: ByteArray, start: Int): Int {
        var pos = start
        while (true) {
            val len = byte(data, pos++)
            if (len == 0) return pos
            require(pos + len <= data.size)
            pos += len
        }
    }

    /** Bounded fetch of a signed HTTPS URL; the downloaded bytes must pass [inspect]. */
    suspend fun fetch(signedUrl: String): ByteArray =
        suspendCancellableCoroutine { cont ->
            val url = signedUrl.toHttpUrlOrNull()
            if (url == null || !url.isHttps || url.username.isNotEmpty() || url.password.isNotEmpty()) {
                cont.resumeWithException(IOException())
                return@suspendCancellableCoroutine
            }
            // The checks above apply to the URL as given; the request goes wherever the backend
            // setting points its host.
            val call = http.newCall(Request.Builder().url(backendUrl(signedUrl)).get().build())
            // Cancelling the call makes OkHttp report a failure; the isActive checks stop a second
            // resume.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (cont.isActive) cont.resumeWithException(IOException())
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        response.use {
                            require(it.isSuccessful) { "object read failed" }
                            val body = requireNotNull(it.body)
                            // An unknown length (-1) passes here; readBounded still enforces the
                            // limit while streaming.
                            require((body.contentLength()) <= MAX_BYTES) { "object exceeds ${MAX_BYTES}B" }
                            val data = body.byteStream().use(::readBounded)
                            // A failed inspection throws, which the catch below turns into an
                            // IOException.
                            inspect(data) // validate the downloaded bytes before handing them out
                            if (cont.isActive) cont.resume(data)
                        }
                    } catch (e: Exception) {
                        if (cont.isActive) cont.resumeWithException(IOException())
                    }
                }
            })
        }
}
