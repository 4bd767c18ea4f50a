package com.zalvazo.screens

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hands a picture's original to another app: written to the app cache's shared folder and offered
 * behind a FileProvider read grant.
 */
object PictureShare {

    suspend fun share(context: Context, name: String, bytes: ByteArray) {
        val kind = PictureBytes.kindOf(bytes)
        val dir = File(context.cacheDir, "shared")
        val file = withContext(Dispatchers.IO) {
            // The folder is emptied before each share, so the cache holds only the latest shared file.
            dir.deleteRecursively()
            dir.mkdirs()
            File(dir, LibraryPicture.renamed(name.substringAfterLast('/'), kind?.fileExtension ?: "jpg"))
                .apply { writeBytes(bytes) }
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.pictures", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = kind?.mimeType ?: "image/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets the chooser start even when the context is not an Activity.
        context.startActivity(Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
