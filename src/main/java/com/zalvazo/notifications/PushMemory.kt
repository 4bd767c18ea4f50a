package com.zalvazo.notifications

/**
 * Push-specific memory: whether the user has been asked, and which devices are registered.
 */
class PushMemory(private val prefs: PushPrefs) {

    /** Has the app already asked? */
    fun asked(): Boolean = prefs.get(ASKED)

    fun markAsked() = prefs.set(ASKED, true)

    /**
     * Keys are the prefix plus the device, which is what signedOut's prefix filter matches.
     */
    fun registered(device: String): Boolean = prefs.get("$REGISTERED$device")

    fun record(device: String) = prefs.set("$REGISTERED$device", true)

    fun forget(device: String) = prefs.remove("$REGISTERED$device")

    /** Drops every recorded device registration. */
    fun signedOut() {
        // filter builds a new list first, so removing keys never runs while iterating keys()
        // itself.
        prefs.keys()
            .filter { it.startsWith(REGISTERED) }
            .forEach(prefs::remove)
    }

    private companion object {
        /**
         * This key lacks the registered prefix, so signedOut keeps it.
         */
        const val ASKED = "requested"
        const val REGISTERED = "registered:"
    }
}
