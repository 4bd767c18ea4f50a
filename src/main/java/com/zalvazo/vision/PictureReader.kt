package com.zalvazo.vision

/**
 * Who reads a photograph. [DEVICE] and [TEXT] read it on the phone.
 */
enum class PictureReader {
    /** The picture is read on the phone. */
    DEVICE,

    /** The picture is read by the service's server. */
    SERVICE,

    /** The picture is read by the household's own model. */
    HOUSEHOLD_MODEL,

    /** The picture is read on the phone. */
    TEXT,
    ;

    /**
     * DEVICE and TEXT are the only on-phone readers and share one line.
     */
    val onPhone: Boolean
        get() = this == DEVICE || this == TEXT

    /** States where the picture is read. */
    val line: String
        get() = when (this) {
            DEVICE -> "Read on this phone."
            TEXT -> "Read on this phone."
            HOUSEHOLD_MODEL -> "Read by your household’s own model."
            SERVICE -> "Read by Zalvazo’s server."
        }

    companion object {
        /** `household` maps to [HOUSEHOLD_MODEL]; anything else to [SERVICE]. */
        fun fromProviderSource(source: String?): PictureReader =
            if (source == "household") HOUSEHOLD_MODEL else SERVICE
    }
}
