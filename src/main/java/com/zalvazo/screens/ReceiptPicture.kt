package com.zalvazo.screens

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Photographs a paper receipt: hands the camera a content Uri in the app's own cache folder,
 * then reads the bytes of the frame back.
 */
object ReceiptPicture {

  /** The FileProvider authority's suffix, appended to the package name. */
  private const val AUTHORITY = ".pictures"

  /** Where the frames live: a cache folder FileProvider can mint content URIs under. */
  private const val FOLDER = "receipts"

  /** The one name every capture is written to: re-picking overwrites, never accumulates. */
  const val FILENAME = "receipt.jpg"

  /** The media type of a captured picture. */
  const val MIME_TYPE = "image/jpeg"

  /** Whether this device has a camera to take a receipt picture with. */
  fun availableOn(context: Context): Boolean =
    context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

  /** A content Uri for the next frame — the destination the camera writes to. */
  fun destination(context: Context): Uri {
    // mkdirs runs on every call because the cache folder may have been cleared since. Its false
    // result when the folder already exists is ignored.
    val folder = File(context.cacheDir, FOLDER).apply { mkdirs() }
    // The authority is the package name plus ".pictures", e.g. "com.example" gives
    // "com.example.pictures". It must match the FileProvider's declared authority.
    return FileProvider.getUriForFile(
      context,
      context.packageName + AUTHORITY,
      File(folder, FILENAME),
    )
  }

  /**
   * Reads back the frame the camera wrote to [uri], then deletes it: the bytes are handed to
   * the caller, and the cache folder never accumulates receipt photographs. Null when nothing
   * was captured or the file is unreadable — a cancelled capture is a null, not an error.
   */
  suspend fun taken(context: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    val bytes = try {
      // openInputStream may return null, which gives the same null as a cancelled capture. use
      // closes the stream after reading.
      context.contentResolver.openInputStream(uri)?.use(InputStream::readBytes)
    } catch (e: IOException) {
      null
    } catch (e: SecurityException) {
      // A Uri that may not be read gives null, never a crash.
      null
    }
    // The path is rebuilt from the constants, not from uri. The file is deleted whether or not the
    // read worked, so a cancelled or failed capture leaves no file behind.
    File(File(context.cacheDir, FOLDER), FILENAME).delete()
    bytes
  }

  /**
   * The capture contract, which also attaches its destination as ClipData and grants read and
   * write access on it, so the camera app may write the frame there.
   */
  class Capture : ActivityResultContracts.TakePicture() {

    override fun createIntent(context: Context, input: Uri): Intent =
      super.createIntent(context, input).apply {
        // The Uri is carried in ClipData so the grant flags below apply to it. The label is left
        // empty.
        clipData = ClipData.newRawUri("", input)
        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
  }
}
