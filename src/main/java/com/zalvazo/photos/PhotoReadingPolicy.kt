package com.zalvazo.photos

/**
 * When a phone reads its library, and where each picture gets read.
 */
object PhotoReadingPolicy {
    /** How many entries one pass takes. */
    const val BATCH = 20

    /** The battery level an uncharged phone needs before it reads. */
    const val MINIMUM_BATTERY = 0.5

    /** Whether a phone in these conditions should spend itself reading. */
    fun mayWorkNow(conditions: PhoneConditions): Boolean {
        // Low power beats charging, and charging allows reading at any battery level. Otherwise
        // both unmetered and battery of at least 0.5 are needed. An unknown battery counts as 0,
        // so it never passes.
        if (conditions.lowPower) return false
        if (conditions.charging) return true
        return conditions.unmetered && (conditions.battery ?: 0.0) >= MINIMUM_BATTERY
    }

    /** Where a picture gets read. */
    enum class Route { DEVICE, SERVER_FRAMES, SERVER }

    /**
     * Where a picture gets read: on the phone when it reads pictures itself, otherwise on
     * the server, as frames for a video.
     */
    fun route(kind: String, readsOnDevice: Boolean): Route = when {
        // This is checked first, so a video also goes to DEVICE when the phone reads pictures
        // itself.
        readsOnDevice -> Route.DEVICE
        kind == "video" -> Route.SERVER_FRAMES
        else -> Route.SERVER
    }

    /** Does this phone read pictures itself? */
    fun reads(readsOnDevice: Boolean): Boolean = readsOnDevice
}
