package com.zalvazo.vision

/**
 * How a model download ended.
 */
enum class DownloadFailure {
    /** The connection failed. */
    NETWORK,

    /** The host answered with an error. */
    SERVER,

    /** Not enough free space for the model. */
    SPACE,

    /** The downloaded file did not match the expected one. */
    VERIFICATION,

    /** This build cannot download or run the model. */
    UNSUPPORTED,
}
