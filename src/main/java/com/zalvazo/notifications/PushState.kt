package com.zalvazo.notifications

/** Observable push condition. */
public data class PushState(
    /** Push is set up on this device. */
    public val configured: Boolean = false,
    /** The user granted notification permission. */
    public val permitted: Boolean = false,
    /** The installation is registered as a push target. */
    public val registered: Boolean = false,
    /** The last registration attempt failed. */
    public val failed: Boolean = false,
)
