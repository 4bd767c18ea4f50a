/*
 * Stands in for the device's MediaStore during tests. The provider, registered under the "media"
 * authority, answers queries and file opens from a shared list of Row pictures. The queries it
 * expects are MediaStoreLibrary's: bucket lists, assets of chosen buckets, and one row by id.
 * install must run before a library queries it; it replaces the rows, registers the provider and
 * grants the media permissions. photosModel builds a PhotosViewModel for LiveHome's household on
 * device "device-1".
 */
package com.zalvazo.photos

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import androidx.test.core.app.ApplicationProvider
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.PhotosApi
import com.zalvazo.net.PreferencesActiveHouseholdStore
import com.zalvazo.screens.LiveHome
import com.zalvazo.screens.PhotosViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * This host's MediaStore for tests: the pictures put in [rows], answered as the media provider
 * answers the queries MediaStoreLibrary makes (buckets, the assets of chosen buckets, one row by id)
 * and opened as files.
 */
class DeviceMedia : ContentProvider() {
    /**
     * One picture: its id, bucket name, file name, MIME type, bytes and taken time.
     */
    class Row(val id: Long, val bucket: String, val name: String, val mime: String, val bytes: ByteArray, val taken: Long)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        /**
         * The URI's path decides between video and image rows.
         */
        val video = "video" in uri.pathSegments
        // Below Android 10 the provider has no relative path, nor a duration for images, and refuses a query naming one.
        if (Build.VERSION.SDK_INT < 29) projection!!.firstOrNull { it == MediaColumns.RELATIVE_PATH || (!video && it == MediaColumns.DURATION) }
            ?.let { throw IllegalArgumentException("Invalid column $it") }
        /**
         * A "file" URI matches every row; other URIs keep only video rows or only non-video rows.
         */
        val found = rows.filter { "file" in uri.pathSegments || it.mime.startsWith("video/") == video }.filter {
            when {
                selection == null -> true
                // A selection starting with _ID matches the row whose id equals the first
                // argument. Any other selection treats all arguments as bucket names.
                selection.startsWith(MediaColumns._ID) -> it.id.toString() == args!![0]
                else -> it.bucket in args!!
            }
        }
        /**
         * The cursor's columns are exactly the projection. Values follow the column name, and
         * unknown columns get 0.
         */
        return MatrixCursor(projection).apply {
            found.forEach { row ->
                addRow(projection!!.map { column ->
                    when (column) {
                        MediaColumns._ID -> row.id
                        // Both the bucket id and the bucket display name answer with the bucket
                        // name.
                        MediaColumns.BUCKET_ID, MediaColumns.BUCKET_DISPLAY_NAME -> row.bucket
                        // Rows always appear under DCIM, for example "DCIM/Camera/".
                        MediaColumns.RELATIVE_PATH -> "DCIM/${row.bucket}/"
                        MediaColumns.DISPLAY_NAME -> row.name
                        MediaColumns.MIME_TYPE -> row.mime
                        // The size is the length of the row's byte array.
                        MediaColumns.SIZE -> row.bytes.size
                        MediaColumns.DATE_TAKEN -> row.taken
                        else -> 0
                    }
                })
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // first throws NoSuchElementException when no row has the URI's id.
        val row = rows.first { it.id == ContentUris.parseId(uri) }
        // The bytes are copied to a temp file and opened read-only.
        val file = File.createTempFile("media-", null).apply { writeBytes(row.bytes) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Gives null when no row has the URI's id.
     */
    override fun getType(uri: Uri): String? = rows.firstOrNull { it.id == ContentUris.parseId(uri) }?.mime
    override fun onCreate() = true
    /**
     * Writes are not supported: insert gives null, update and delete change 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * The rows live in the companion, so every provider instance serves the same list until
         * the next install.
         */
        val rows = mutableListOf<Row>()

        /** Puts [pictures] on the device and grants the app the media permissions. */
        fun install(vararg pictures: Row) {
            // Clearing first means each install shows only the pictures it is given.
            rows.clear()
            rows += pictures
            // Registers this provider under the "media" authority that MediaStore URIs use.
            Robolectric.setupContentProvider(DeviceMedia::class.java, "media")
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Grants the Android 13 image and video permissions; older permissions must be granted
            // separately.
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        }

        /** A small JPEG of one colour. */
        fun jpeg(colour: Int): ByteArray = ByteArrayOutputStream().also {
            // A 64 by 48 bitmap filled with the colour and compressed as JPEG at quality 90.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
    }
}

/** The photos view-model as MainActivity builds it, for [LiveHome]'s household on this device. */
internal fun LiveHome.photosModel(scope: CoroutineScope): PhotosViewModel {
    val context = ApplicationProvider.getApplicationContext<Application>()
    // Remembers LiveHome's household as the active one before the model reads it.
    val store = PreferencesActiveHouseholdStore(context).apply { remember(home.id) }
    // The library and the model each get their own AlbumChoiceStore on the same context.
    val library = MediaStoreLibrary(context, AlbumChoiceStore(context))
    val api = PhotosApi(client)
    // The device id is fixed at "device-1", the same id the backup tests use.
    return PhotosViewModel(
        api, HouseholdsApi(client), library, store, AlbumChoiceStore(context), AssetLedgerStore(context),
        deviceId = { "device-1" },
        scope = scope,
        readingPass = PhotoReadingPass.forDevice(context, api, library),
        albumBytes = AlbumBytes.shared(context),
    )
}
