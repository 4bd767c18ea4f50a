package com.zalvazo.notifications

/**
 * The copy a user sees when a notification cannot be opened.
 */
enum class PushNotice(val title: String, val body: String) {
    /**
     * GONE is for removed or lost access, where retrying cannot help.
     */
    GONE(
        title = "No longer available",
        body = "What this notification pointed to has been removed, or you no longer have access to it.",
    ),
    FAILED(
        title = "Couldn’t open this",
        body = "Check your connection, then open it from the app.",
    ),
}
