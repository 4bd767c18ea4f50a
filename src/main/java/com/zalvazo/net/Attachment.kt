package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * One on-wire [Attachment] in a proposal's ordered attachment list. `ordinal` is the
 * page position and `addedByPersonId` credits who added the page.
 *
 * [ingestMeta]'s dimensions are the preferred aspect source (see [aspectRatio]).
 */
@Serializable
data class Attachment(
    val id: String,
    val assetId: String,
    val ordinal: Int,
    val addedByPersonId: String? = null,
    /** `"image"` ([KIND_IMAGE]) or `"document"` ([KIND_DOCUMENT]). `"image"` covers every
     *  still AND animated picture; animated is a [mimeType] fact ([GIF_TYPE]), never a
     *  second kind. */
    val kind: String,
    /** Checked against [STILL_PICTURE_TYPES] and the animated [GIF_TYPE]. */
    val mimeType: String,
    val byteSize: Long,
    /** Share-time dimensions when known; [aspectRatio] prefers [ingestMeta]'s. */
    val width: Int? = null,
    val height: Int? = null,
    val contentHash: String,
    /** [INGEST_READY] once the attachment is understood; see [isUnderstood]. */
    val ingestState: String? = null,
    val ingestSummary: String? = null,
    val displayPath: String? = null,
    /** The producer's metadata; [aspectRatio] reads its `width`/`height` when present. */
    val ingestMeta: PictureMeta? = null,
) {
    /** The dimensions block of the producer's metadata. */
    @Serializable
    data class PictureMeta(
        val width: Int? = null,
        val height: Int? = null,
    )

    /**
     * The page's width ÷ height. Reads [ingestMeta]'s dimensions first, else the share-time
     * [width]/[height]; null unless both resolved values are positive.
     */
    val aspectRatio: Float?
        get() {
            /**
             * Each dimension falls back on its own, so a pair can mix sources: ingestMeta width
             * 1200 with no ingestMeta height and a share-time height of 800 gives 1200 ÷ 800 =
             * 1.5.
             */
            val w = ingestMeta?.width ?: width
            val h = ingestMeta?.height ?: height
            /**
             * The positive check keeps a zero height from dividing and drops negative sizes; 1920
             * × 1080 gives about 1.78.
             */
            if (w != null && h != null && w > 0 && h > 0) return w.toFloat() / h
            return null
        }

    // Gates keyed on mime_type, never kind — kind "image" includes GIFs.
    val isStillPicture: Boolean get() = mimeType in STILL_PICTURE_TYPES
    /**
     * A null ingestState counts as not understood.
     */
    val isUnderstood: Boolean get() = ingestState == INGEST_READY
    val isDocument: Boolean get() = kind == KIND_DOCUMENT
    /**
     * Exact, case-sensitive match, so "IMAGE/GIF" is neither a GIF nor a still picture.
     */
    val isGif: Boolean get() = mimeType == GIF_TYPE

    /** A GIF shows no ingest state; every other attachment does. */
    val showsStates: Boolean get() = !isGif

    companion object {
        /**
         * Wire values compared by exact string equality.
         */
        const val INGEST_READY = "ready"
        const val KIND_IMAGE = "image"
        const val KIND_DOCUMENT = "document"

        // Still picture types. GIF is NOT here — it is checked separately via GIF_TYPE.
        val STILL_PICTURE_TYPES: Set<String> = setOf("image/jpeg", "image/png", "image/webp", "image/heic")
        const val GIF_TYPE = "image/gif"
    }
}
