package com.zalvazo.location

/** The location permissions as currently granted. */
interface Permissions {
    /** Fine-location permission (the runtime foreground grant). */
    fun fine(): Boolean

    /** Ongoing-access permission — the same as [fine] below API 29, the "allow all the
     *  time" grant from Android 10 on. */
    fun background(): Boolean
}
