package com.zalvazo.vision

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * On-device reading of a photo into a [VisionDraft], backed by a Gemma model that is downloaded on
 * request. Switched off in this build: downloads and reads always fail.
 */
class DeviceVision(context: Context) {

    private val context = context.applicationContext

    val directory = File(this.context.noBackupFilesDir, FOLDER)

    val downloader = ModelDownloader(
        directory,
        MODEL_ADDRESS,
        MODEL_BYTES,
        MODEL_SHA256,
    )

    /** Whether the device has the total memory and the 64-bit ARM ABI needed to hold the model. */
    fun supported(): Boolean {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return info.totalMem >= 7_500_000_000L && Build.SUPPORTED_ABIS.contains("arm64-v8a")
    }

    /** Whether the memory free right now can hold the model. */
    fun affordable(): Boolean {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return fits(info.availMem, info.lowMemory)
    }

    /**
     * Bytes already in the partial file count toward the 8 GB needed. With 3 GB partial, 5 GB
     * usable is enough.
     */
    fun hasSpace(): Boolean =
        directory.usableSpace >= 8_000_000_000L - downloader.partial.length()

    /** Whether the active network reports itself metered. */
    fun metered(): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .isActiveNetworkMetered

    suspend fun ready(): Boolean {
        // Returns before any disk access while the surface is switched off.
        if (!enabled) return false
        return withContext(Dispatchers.IO) { downloader.installed() }
    }

    fun partialBytes(): Long = downloader.partial.length()

    fun hasFiles(): Boolean = downloader.model.exists() || downloader.partial.exists()

    suspend fun remove() = withContext(Dispatchers.IO) {
        gate.withLock {
            // check throws if a delete fails, stopping before the later deletions run.
            if (downloader.model.exists()) check(downloader.model.delete())
            if (downloader.partial.exists()) check(downloader.partial.delete())
            val cache = File(context.cacheDir, FOLDER)
            if (cache.exists()) check(cache.deleteRecursively())
        }
    }

    /**
     * Always fails as unsupported in this build, holding the shared lock while it does.
     */
    suspend fun download(
        verifying: () -> Unit = {},
        progress: suspend (Long) -> Unit,
    ): Path = gate.withLock {
        // This build never downloads the model.
        throw ModelDownloadException(DownloadFailure.UNSUPPORTED)
    }

    /**
     * Decode the picked photo, bound its size, and re-encode it so the model sees a known format and
     * any metadata a phone stores beside the pixels does not travel with it.
     */
    suspend fun picture(uri: Uri): ByteArray = withContext(Dispatchers.IO) {
        // This first pass reads only the header and uses up the stream, so the full decode below
        // opens a second one.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use {
            require(it != null)
            BitmapFactory.decodeStream(it, null, size)
        }
        // A failed bounds decode leaves the sizes at -1, so the >0 test rejects unreadable input.
        // The product is a Long so very large sizes cannot overflow Int.
        require(size.outWidth > 0 && size.outHeight > 0 && size.outWidth.toLong() * size.outHeight <= MAX_PIXELS) {
            "This image cannot be read."
        }
        var scale = 1
        // Doubles until both edges are at most MAX_EDGE, since the decoder uses powers of two for
        // sample size. For example, 4000x3000 stops at 4, giving 1000x750.
        while (size.outWidth / scale > MAX_EDGE || size.outHeight / scale > MAX_EDGE) scale *= 2
        val decoded = context.contentResolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = scale })
        } ?: throw IllegalArgumentException("This image cannot be read.")
        try {
            ByteArrayOutputStream().use { out ->
                decoded.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.toByteArray()
            }
        } finally {
            // Runs even if compress throws, so the bitmap's pixel memory is always freed.
            decoded.recycle()
        }
    }

    /** Reading is not available in this build: it always fails under the shared lock. */
    suspend fun read(bytes: ByteArray): VisionDraft = withContext(Dispatchers.IO) {
        gate.withLock {
            throw IllegalArgumentException("This device cannot run the local vision model.")
        }
    }

    companion object {
        /** Whether the on-device vision surface is switched on. */
        const val enabled = false

        /** Memory the model needs beyond the size of its file. */
        const val HEADROOM = 768L * 1024 * 1024

        private const val FOLDER = "device-vision"
        private const val MODEL_ADDRESS = "https://huggingface.co/litert-community/gemma-4-E4B-it-litert-lm/resolve/2eee7ac325f20eb8c9ac1d0e972f7c84663062da/gemma-4-E4B-it.litertlm"
        private const val MODEL_BYTES = 3_659_530_240L
        private const val MODEL_SHA256 = "0b2a8980ce155fd97673d8e820b4d29d9c7d99b8fa6806f425d969b145bd52e0"
        private const val MAX_EDGE = 1600
        private const val MAX_PIXELS = 100_000_000L
        /**
         * Lives in the companion, so every instance shares one lock and remove waits for any
         * download or read.
         */
        private val gate = Mutex()

        /** Whether [available] bytes of free memory can hold the model and its headroom. */
        fun fits(available: Long, low: Boolean = false): Boolean =
            !low && available >= MODEL_BYTES + HEADROOM

        /**
         * Pauses any model download and deletes the model and cache folders.
         */
        suspend fun retire(context: Context) {
            val global = context.applicationContext
            ModelDownloads.pause(global)
            withContext(Dispatchers.IO) {
                File(global.noBackupFilesDir, FOLDER).deleteRecursively()
                File(global.cacheDir, FOLDER).deleteRecursively()
            }
        }
    }
}
