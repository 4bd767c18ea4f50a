package com.zalvazo.photos

import com.zalvazo.net.PhotosApi

/**
 * Uploads an attachment through a [BackupEngine] built for the current device.
 *
 * The device id is supplied as a function rather than as a value, so it is
 * read fresh at each upload. When there is none, the upload is refused with a
 * failure report instead of reaching the engine.
 */
class SessionAttachmentUploader(
    private val api: PhotosApi,
    private val library: DeviceLibrary,
    private val deviceId: suspend () -> String?,
) : AttachmentUploading {

    override suspend fun upload(
        bytes: ByteArray,
        filename: String,
        mimeType: String,
        householdId: String,
    ): BackupReport {
        // Read on every call; with no id, the failure report returns before any engine is built.
        val device = deviceId()
            ?: return BackupReport(
                null, BackupOutcome.Failed("Something went wrong. Try again."),
            )

        // A fresh engine each time, bound to the id just read.
        val engine = BackupEngine(api, library, device)
        return engine.upload(bytes, filename, mimeType, householdId)
    }
}
