package com.zalvazo.photos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import com.zalvazo.net.ApiError
import com.zalvazo.net.PhotosApi
import com.zalvazo.screens.ConversationViewModel
import com.zalvazo.vision.NativeReading
import com.zalvazo.vision.NativeTier
import com.zalvazo.vision.VisionDraft
import com.zalvazo.vision.wire
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the household's photos on the device where the gate allows it and
 * uploads each reading, or the sampled video frames, to the server.
 *
 * Decodes and encodes happen on `Dispatchers.Default`, and a throwing read
 * only marks its item as failed.
 */
class PhotoReader internal constructor(
    private val server: PhotoReadingServer,
    private val store: PhotoReadingStoring,
    private val readsOnDevice: Boolean,
    private val bytes: suspend (String) -> ByteArray,
    private val readOnDevice: suspend (ByteArray) -> VisionDraft,
    private val frames: suspend (ByteArray) -> List<ByteArray>,
) {
    /** Every outcome that marks the item done for this household. */
    enum class Outcome {
        READ_ON_DEVICE,
        READ_FROM_FRAMES,
        // The server already understood this asset in this household.
        ALREADY_UNDERSTOOD,
        // The route leaves this item to the server.
        LEFT_TO_SERVER,
        // GIFs are not read on the device.
        GIF,
        FAILED,
    }

    /**
     * Reports the gate, then reads every queued entry and marks each one done
     * for the household.
     */
    suspend fun pass(
        entries: List<LedgerEntry>,
        deviceId: String,
        householdId: String,
    ): Map<String, Outcome> {
        report(deviceId)
        val result = mutableMapOf<String, Outcome>()
        for (entry in PhotoReadingQueue.work(entries, store.done(householdId))) {
            // Keyed by content hash, so two entries sharing a hash leave only the later outcome.
            result[entry.contentHash] = read(entry, deviceId, householdId)
            // Runs after every returned outcome, FAILED included, so a failed item is marked done
            // like the rest. A read that throws out of `read`, such as on cancellation, skips this
            // line.
            store.markDone(entry.contentHash, householdId)
        }
        return result
    }

    /** Reads or skips one item and returns what happened to it. */
    suspend fun read(entry: LedgerEntry, deviceId: String, householdId: String): Outcome {
        // An entry without an asset id cannot be uploaded, so it counts as failed.
        val assetId = entry.assetId ?: return Outcome.FAILED
        val route = PhotoReadingPolicy.route(entry.kind, readsOnDevice)
        // The server reads this item itself.
        if (route == PhotoReadingPolicy.Route.SERVER) return Outcome.LEFT_TO_SERVER
        return try {
            val data = bytes(entry.localIdentifier)
            if (ConversationViewModel.isGif(data)) return Outcome.GIF
            if (entry.kind == "video") {
                // The frames upload only when the device produced no reading.
                val sampled = frames(data)
                // Only the DEVICE route tries a reading. Any other route, or a null reading, sends
                // the sampled frames instead.
                val reading = if (route == PhotoReadingPolicy.Route.DEVICE) {
                    VideoReading.read(sampled, readOnDevice, null)
                } else {
                    null
                }
                if (reading != null) {
                    // A video read on the device reports its frame count and comes back as
                    // READ_ON_DEVICE, like a still.
                    upload(reading.draft, sampled.size, assetId, deviceId, householdId)
                } else {
                    uploadFrames(sampled, assetId, householdId)
                }
            } else {
                upload(readOnDevice(data), null, assetId, deviceId, householdId)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than turned into FAILED, so a cancelled pass stops
            // and the entry in flight is never marked done.
            throw error
        } catch (error: Exception) {
            Outcome.FAILED
        }
    }

    /** 409 means the server already understood this asset in this household. */
    private suspend fun upload(
        draft: VisionDraft,
        frames: Int?,
        assetId: String,
        deviceId: String,
        householdId: String,
    ): Outcome = try {
        server.storeRead(draft.wire(), frames, assetId, deviceId, householdId)
        Outcome.READ_ON_DEVICE
    } catch (error: ApiError) {
        // Any other API error goes back to `read`, which turns it into FAILED.
        if (error.status != 409) throw error
        Outcome.ALREADY_UNDERSTOOD
    }

    private suspend fun uploadFrames(
        frames: List<ByteArray>,
        assetId: String,
        householdId: String,
    ): Outcome = try {
        server.sendFrames(frames, assetId, householdId)
        Outcome.READ_FROM_FRAMES
    } catch (error: ApiError) {
        if (error.status != 409) throw error
        Outcome.ALREADY_UNDERSTOOD
    }

    /** Reports the gate only when it changed since the last report for this device. */
    suspend fun report(deviceId: String) {
        val tier = PhotoReadingPolicy.reads(readsOnDevice)
        // The tier is remembered only after the server accepted it, so a failed report is sent
        // again on the next pass.
        if (store.reported(deviceId) == tier) return
        try {
            server.reportPhotoReading(tier, deviceId)
            store.remember(tier, deviceId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Reported again next pass.
        }
    }

    companion object {
        suspend fun forDevice(
            context: Context,
            api: PhotosApi,
            store: PhotoReadingStoring,
            library: DeviceLibrary,
        ): PhotoReader {
            val engine = NativeReading.live(context)
            val cache = context.applicationContext.cacheDir
            return PhotoReader(
                server = api,
                store = store,
                readsOnDevice = readsOnDevice(NativeReading.tier(context)),
                bytes = { library.bytes(it) },
                readOnDevice = { now -> engine.read(still(now)) },
                frames = { VideoFrames.sample(it, cache!!) },
            )
        }

        /** Only the Gemini Nano tier reads on the device. */
        fun readsOnDevice(tier: NativeTier): Boolean = tier == NativeTier.GEMINI_NANO

        /**
         * Decodes one still into the JPEG the engine reads, at most 1600px
         * on the long edge.
         */
        suspend fun still(bytes: ByteArray): ByteArray = withContext(Dispatchers.Default) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With `inJustDecodeBounds` only the dimensions are filled in and no bitmap is
            // allocated. Unreadable data leaves them non-positive.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw IllegalArgumentException("This image cannot be read.")
            }
            var scale = 1
            // The scale doubles until both edges fit, using integer division. A 5000x3000 image
            // gets scale 4 and decodes near 1250x750. A 3201px edge gets scale 2, since 3201 / 2 =
            // 1600.
            while (bounds.outWidth / scale > 1600 || bounds.outHeight / scale > 1600) {
                scale *= 2
            }
            val decode = BitmapFactory.Options().apply { inSampleSize = scale }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decode)
                ?: throw IllegalArgumentException("This image cannot be read.")
            try {
                ByteArrayOutputStream().use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                    out.toByteArray()
                }
            } finally {
                // Frees the pixels even when compress throws.
                bitmap.recycle()
            }
        }

        /**
         * Charging, unmetered network, battery level and power-save state,
         * read off the device.
         */
        fun conditions(context: Context): PhoneConditions {
            val battery = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val percent = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            val network =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = network.getNetworkCapabilities(network.activeNetwork)
            val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return PhoneConditions(
                charging = battery.isCharging,
                unmetered = capabilities?.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
                ) == true,
                battery = percent.takeIf { it in 0..100 }?.div(100.0),
                lowPower = power.isPowerSaveMode,
            )
        }
    }
}
