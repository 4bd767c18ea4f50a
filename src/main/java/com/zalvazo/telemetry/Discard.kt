package com.zalvazo.telemetry

/** Why events left the buffer without ever being counted by the API. */
enum class Discard {
    /** Buffer at capacity with the oldest waiting; the oldest was dropped. */
    AT_CAPACITY,

    /** The POST failed. */
    UNSENT,

    /** Flushed while the install identity could not be obtained, so the
     *  batch is lost — a logged discard, never a silent one. */
    NO_INSTALL_ID,
}
