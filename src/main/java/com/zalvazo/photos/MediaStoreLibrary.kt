/*
 * Adapts the device's MediaStore to DeviceLibrary: it reports the media permission grant, lists
 * image and video folders as albums, lists their assets, and reads one asset as bytes, as a temp
 * file or as a small JPEG. albums() and assets() both query the image and the video collection and
 * merge the rows, by bucket id for albums and by media id for assets. Each per-asset read goes
 * through uriOf, which looks up the id's MIME type in the Files collection to choose the image or
 * video URI. Whether an album is on comes from the person's saved choices when there are any, and
 * otherwise from the OFF_BY_DEFAULT folder names.
 */
package com.zalvazo.photos

import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * With no ask given, requestGrant only reads back the current grant and shows nothing.
 */
class MediaStoreLibrary(
    private val context: Context,
    private val choices: AlbumChoiceStore = AlbumChoiceStore(context),
    /** Shows the system grant screen; null where there is no
     *  screen to ask from. */
    private val ask: (suspend () -> Unit)? = null
) : DeviceLibrary {

    /**
     * The result is chosen by platform level, for example: on 33 with READ_MEDIA_IMAGES held but
     * not READ_MEDIA_VIDEO, neither FULL test passes and the LIMITED check needs 34, so the result
     * is NONE.
     */
    override suspend fun grant(): LibraryGrant {
        if (Build.VERSION.SDK_INT < 33) {
            return if (held(android.Manifest.permission.READ_EXTERNAL_STORAGE))
                LibraryGrant.FULL else LibraryGrant.NONE
        }
        if (held(android.Manifest.permission.READ_MEDIA_IMAGES) &&
            held(android.Manifest.permission.READ_MEDIA_VIDEO)
        ) return LibraryGrant.FULL
        if (Build.VERSION.SDK_INT >= 34 &&
            held(android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        ) return LibraryGrant.LIMITED
        return LibraryGrant.NONE
    }

    /** Shows the system screen where there is one, then reads the
     *  grant back either way. */
    override suspend fun requestGrant(): LibraryGrant {
        ask?.invoke()
        return grant()
    }

    private fun held(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * A LIMITED grant still lists albums; only NONE returns an empty list. Albums are sorted by
     * item count, largest first.
     */
    override suspend fun albums(): List<LibraryAlbum> = withContext(Dispatchers.IO) {
        if (grant() == LibraryGrant.NONE) return@withContext emptyList()
        // The person's own words once they have made any. Yes means
        // yes even for a folder named "Download"; no means no even
        // for the camera folder.
        val chosen = choices.chosenAlbumIds()
        // Keyed by bucket id; the first row seen for a bucket fixes its name and path, and later
        // rows only add to the count.
        val byBucket = mutableMapOf<String, MutableTriple>()
        val collection = listOf(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        )
        collection.forEach { uri ->
            // Below Android 10 there is no relative path column, and asking for it fails the query.
            val projection = listOfNotNull(
                MediaStore.MediaColumns.BUCKET_ID,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }
            ).toTypedArray()
            context.contentResolver.query(uri, projection, null, null, null)?.use { c ->
                val id = c.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID)
                val name = c.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                val rel = c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                while (c.moveToNext()) {
                    val bucketId = c.getString(id) ?: continue
                    val display = c.getString(name) ?: continue
                    // Trailing slashes are trimmed, so "DCIM/Camera/" becomes "DCIM/Camera"; with
                    // no path column or a null value, the display name stands in as the path.
                    val path = (if (rel >= 0) c.getString(rel) else null)?.trimEnd('/') ?: display
                    // An image and a video in the same bucket add to one album, so its count spans
                    // both collections.
                    byBucket.getOrPut(bucketId) { MutableTriple(display, path, 0) }.count++
                }
            }
        }
        byBucket.map { (bucketId, t) ->
            val defaultOffReason = OFF_BY_DEFAULT[t.name]
            // A non-null choice set decides alone, so an empty set turns every album off; only
            // with no choices saved does the default list apply.
            val included = if (chosen != null) bucketId in chosen else defaultOffReason == null
            // isLocked is always false here. A folder turned off by the person's choice whose name
            // is not in OFF_BY_DEFAULT gets the same reason text as Download.
            LibraryAlbum(
                id = bucketId,
                name = t.name,
                source = AlbumSource.Folder(path = t.path),
                count = t.count,
                isOn = included,
                isLocked = false,
                offReason = if (included) null
                    else defaultOffReason ?: "Saved from the web and from messages. Mostly not this family's photographs."
            )
        }.sortedByDescending { it.count }
    }

    override suspend fun assets(albumIds: List<String>): List<DeviceAsset> =
        withContext(Dispatchers.IO) {
            // Returning early avoids building "IN ()", which is not valid SQL.
            if (albumIds.isEmpty()) return@withContext emptyList()
            val out = mutableListOf<DeviceAsset>()
            // One asset can appear under both collections through a
            // shared bucket; id is unique across them, so dedupe there.
            val seen = mutableSetOf<String>()
            listOf(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            ).forEach { uri ->
                // Below Android 10 only video has a duration column.
                val projection = listOfNotNull(
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.BUCKET_ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DATE_TAKEN,
                    MediaStore.MediaColumns.WIDTH,
                    MediaStore.MediaColumns.HEIGHT,
                    MediaStore.MediaColumns.DURATION.takeIf {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    }
                ).toTypedArray()
                // One placeholder per id, bound from albumIds; three ids give "bucket_id IN
                // (?,?,?)".
                val where = "${MediaStore.MediaColumns.BUCKET_ID} IN " +
                    "(${albumIds.joinToString(",") { "?" }})"
                // DATE_TAKEN ordering here holds only within one collection; the merged list is
                // sorted again at the end.
                context.contentResolver.query(
                    uri, projection, where, albumIds.toTypedArray(),
                    "${MediaStore.MediaColumns.DATE_TAKEN} ASC"
                )?.use { c ->
                    val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    val bucketCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID)
                    val nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                    val mimeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
                    val sizeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                    val takenCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
                    val widthCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)
                    val heightCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)
                    val durationCol = c.getColumnIndex(MediaStore.MediaColumns.DURATION)
                    while (c.moveToNext()) {
                        val id = c.getLong(idCol).toString()
                        // seen.add is false for an id already taken, so the row from the image
                        // collection, queried first, wins.
                        if (!seen.add(id)) continue
                        // A missing MIME type is taken as JPEG, and kindFor receives that value.
                        val mime = c.getString(mimeCol) ?: "image/jpeg"
                        out.add(
                            DeviceAsset(
                                id = id,
                                albumId = c.getString(bucketCol) ?: "",
                                kind = kindFor(mime),
                                mimeType = mime,
                                byteSize = c.getLong(sizeCol),
                                capturedAt = c.getLong(takenCol).takeIf { it > 0 },
                                width = c.getInt(widthCol).takeIf { it > 0 },
                                height = c.getInt(heightCol).takeIf { it > 0 },
                                durationMs = if (durationCol >= 0) c.getLong(durationCol).takeIf { it > 0 } else null,
                                label = c.getString(nameCol) ?: id
                            )
                        )
                    }
                }
            }
            // Ordered by capture time; assets without one sort last.
            out.sortedBy { it.capturedAt ?: Long.MAX_VALUE }
        }

    override suspend fun bytes(assetId: String): ByteArray = withContext(Dispatchers.IO) {
        // uriOf throws IllegalArgumentException for an id that is not a number, before any stream
        // is opened.
        val uri = uriOf(assetId)
        // Bounded read: anything over MAX_IN_MEMORY is refused
        // rather than loaded into RAM.
        context.contentResolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break
                total += n
                // The check comes before the write, so the buffer never passes the limit: exactly
                // 67,108,864 bytes are returned, and one more byte throws.
                if (total > MAX_IN_MEMORY) throw IllegalStateException("too large to hold in memory")
                out.write(buf, 0, n)
            }
            out.toByteArray()
        } ?: throw IllegalStateException("no bytes for $assetId")
    }

    /** Streams the stored file to a temp file in the cache: peak
     *  memory is one buffer, not the object. The temp file is
     *  deleted when the copy fails; otherwise the caller owns it. */
    override suspend fun exportFile(assetId: String): File = withContext(Dispatchers.IO) {
        val uri = uriOf(assetId)
        // A null suffix makes the temp file end in ".tmp".
        val tmp = File.createTempFile("rb-export-", null, context.cacheDir)
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tmp).use { out ->
                    input.copyTo(out, 64 * 1024)
                }
            } ?: throw IllegalStateException("no bytes for $assetId")
            tmp
        } catch (e: Throwable) {
            tmp.delete()
            throw e
        }
    }

    /**
     * Browse copy: the media service's own pre-sized image for the
     * long edge, re-encoded as JPEG. Null where none can be read.
     */
    override suspend fun browseCopy(assetId: String): BrowseCopy? = withContext(Dispatchers.IO) {
        try {
            val uri = uriOf(assetId)
            val bitmap: Bitmap? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The returned bitmap can differ from the requested size; encode scales it down to
                // MAX_EDGE when it is larger.
                context.contentResolver.loadThumbnail(uri, Size(MAX_EDGE, MAX_EDGE), null)
            } else {
                legacyThumbnail(uri, MAX_EDGE)
            }
            // Unreadable: no browse copy.
            bitmap?.let { encode(it, MAX_EDGE) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /** Below Q there is no loadThumbnail on the resolver: images are
     *  sample-read down to the edge; a video uses its frame. */
    private fun legacyThumbnail(uri: Uri, edge: Int): Bitmap? {
        val mime = context.contentResolver.getType(uri).orEmpty()
        if (mime.startsWith("video/")) {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(context, uri)
                // getFrameAtTime without a time leaves the frame choice to the retriever and can
                // return null.
                return mmr.getFrameAtTime()
            } finally {
                mmr.release()
            }
        }
        // The first pass reads only the dimensions, allocating no pixels; the stream is opened
        // again for the real decode.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var sample = 1
        // The sample doubles while the halved long edge still reaches edge: 4000 px with edge 1024
        // gives 2000 ≥ 1024 so sample 2, then 1000 < 1024 stops, decoding about 2000 px. If the
        // bounds could not be read they stay negative and sample stays 1.
        while ((maxOf(opts.outWidth, opts.outHeight) / (sample * 2)) >= edge) sample *= 2
        val sized = BitmapFactory.Options().apply { inSampleSize = sample }
        return context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, sized)
        }
    }

    private fun encode(src: Bitmap, edge: Int): BrowseCopy {
        val longest = maxOf(src.width, src.height)
        // Only a bitmap larger than edge is scaled, keeping its aspect ratio: 3000×2000 gives s ≈
        // 0.341 and 1024×682, as toInt truncates 682.67.
        val scaled = if (longest > edge) {
            val s = edge.toFloat() / longest
            Bitmap.createScaledBitmap(
                src, (src.width * s).toInt(), (src.height * s).toInt(), true
            )
        } else src
        val out = ByteArrayOutputStream()
        // The returned width and height are those of the bitmap actually encoded.
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return BrowseCopy(out.toByteArray(), scaled.width, scaled.height)
    }

    private fun uriOf(assetId: String): Uri {
        val id = assetId.toLongOrNull() ?: throw IllegalArgumentException("not a media id")
        // Resolve which collection holds it, then append the id.
        val files = MediaStore.Files.getContentUri("external")
        // Only the MIME type is read; an id with no row leaves mime null.
        val mime = context.contentResolver.query(
            files, arrayOf(MediaStore.MediaColumns.MIME_TYPE),
            "${MediaStore.MediaColumns._ID} = ?", arrayOf(id.toString()), null
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        // Anything not video, including an unknown id, is addressed in the image collection, so a
        // later open fails there rather than here.
        val base = if (mime?.startsWith("video/") == true) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        return ContentUris.withAppendedId(base, id)
    }

    /**
     * No asset is removed; the answer is always false, and withheldCount always reports null.
     */
    override suspend fun removeFromDevice(assetId: String): Boolean = false
    override suspend fun withheldCount(): Int? = null

    /**
     * name and path are fixed when the bucket is first seen; count grows with each row.
     */
    private class MutableTriple(val name: String, val path: String, var count: Int)

    companion object {
        /**
         * 64 MiB, the largest asset bytes() will return.
         */
        const val MAX_IN_MEMORY = 64L * 1024 * 1024
        // Long edge of a browse copy.
        private const val MAX_EDGE = 1024
        // Folders left out unless the person says otherwise, each
        // with the reason shown for it.
        private val OFF_BY_DEFAULT = mapOf(
            "Screenshots" to "Rarely something a household wants in the family library.",
            "WhatsApp Images" to "Other people's photographs.",
            "WhatsApp Video" to "Other people's photographs.",
            "Telegram" to "Other people's photographs.",
            "Download" to "Saved from the web and from messages. Mostly not this family's photographs.",
            "Downloads" to "Saved from the web and from messages. Mostly not this family's photographs."
        )
    }
}
