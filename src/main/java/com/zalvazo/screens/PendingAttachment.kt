package com.zalvazo.screens

/**
 * One attachment as the caseworker sees it, with where its bytes are up to.
 */
data class PendingAttachment(
    val id: String,
    val filename: String,
    val byteSize: Long,
    val state: PendingState,
    /** Preview bytes for a GIF attachment. */
    val gifPreview: ByteArray? = null,
    /** Drives [isGif]. */
    val mimeType: String = "application/octet-stream",
    val thumbnail: ByteArray? = null,
    val retryable: Boolean = true,
) {
    /**
     * Null until the upload reaches Stored.
     */
    val assetId: String? get() = (state as? PendingState.Stored)?.assetId

    val isVisual: Boolean get() = thumbnail != null || gifPreview != null

    val isGif: Boolean get() = mimeType == "image/gif"

    /**
     * GIFs show a status only when they fail; stored and uploading GIFs show none.
     */
    val status: String? get() = when (val current = state) {
        is PendingState.Failed -> current.detail
        is PendingState.Stored -> if (isGif) null else "Stored"
        PendingState.Uploading -> if (isGif) null else "Sending"
    }

    /**
     * GIF uploads never show progress.
     */
    val showsProgress: Boolean get() = state is PendingState.Uploading && !isGif
}
