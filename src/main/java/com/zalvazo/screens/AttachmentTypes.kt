package com.zalvazo.screens

/** The file types the picker offers. */
object AttachmentTypes {
    /**
     * The wildcard entries accept any image or video subtype.
     */
    val ALLOWED = arrayOf(
        "text/csv",
        "application/pdf",
        "text/plain",
        "image/*",
        "video/*",
    )

    /** The type used when the provider reports none. */
    const val UNKNOWN_TYPE = "application/octet-stream"
}
