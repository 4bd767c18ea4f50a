package com.zalvazo.media

import com.zalvazo.net.backendUrl
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Bounded fetch of a signed HTTPS read URL for a picture.
 *
 * Unlike GifMedia.fetch, this applies no format validation.
 * Size is bounded by Content-Length up front and again while streaming; any
 * failure surfaces as a bare IOException.
 */
object PictureMedia {
    /**
     * OkHttp's call timeout spans the whole call, including reading the body.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun fetch(signedUrl: String, limit: Int): ByteArray =
        suspendCancellableCoroutine { cont ->
            val url = signedUrl.toHttpUrlOrNull()
            // Only HTTPS URLs without user info are fetched; others fail before any request is
            // made.
            if (url == null || !url.isHttps || url.username.isNotEmpty() || url.password.isNotEmpty()) {
                cont.resumeWithException(IOException())
                return@suspendCancellableCoroutine
            }
            // The checks above apply to the URL as given; the request goes wherever the backend
            // setting points its host.
            val call = http.newCall(Request.Builder().url(backendUrl(signedUrl)).get().build())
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
                            // An unknown length (-1) passes here; the streaming bound below still
                            // applies.
                            require((body.contentLength()) <= limit) { "object exceeds ${limit}B" }
                            // The bytes are returned as received; no format check is made.
                            val data = body.byteStream().use { stream -> GifMedia.readBounded(stream, limit) }
                            if (cont.isActive) cont.resume(data)
                        }
                    } catch (e: Exception) {
                        // The cause is dropped; callers see only a bare IOException.
                        if (cont.isActive) cont.resumeWithException(IOException())
                    }
                }
            })
        }
}
