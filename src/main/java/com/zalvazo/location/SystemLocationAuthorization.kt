package com.zalvazo.location

import com.zalvazo.screens.LocationAuthorizationReading

/** "Allow all the time" holds only when both fine and background location are granted. */
class SystemLocationAuthorization(private val permissions: Permissions) : LocationAuthorizationReading {
    /**
     * Below API 29, background() returns fine(), so this reduces to the fine grant.
     */
    override fun isAuthorizedAlways(): Boolean = permissions.fine() && permissions.background()
}
