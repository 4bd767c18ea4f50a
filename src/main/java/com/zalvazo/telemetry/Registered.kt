package com.zalvazo.telemetry

/**
 * The fixed registered event taxonomy.
 *
 * Each [wire] value is the snake_case name put on the wire.
 */
enum class Registered(val wire: String) {
    /**
     * Keep each wire name unique and unchanged: forWire returns the first match, so a duplicate is
     * never reached and a renamed value stops resolving.
     */
    APP_LAUNCHED("app_launched"),
    REGISTRATION_STARTED("registration_started"),
    REGISTRATION_COMPLETED("registration_completed"),
    LOGIN_COMPLETED("login_completed"),
    HOUSEHOLD_CREATED("household_created"),
    HOUSEHOLD_JOINED("household_joined"),
    INVITE_SENT("invite_sent"),
    INVITE_OPENED("invite_opened"),
    INVITE_ACCEPTED("invite_accepted"),
    GIF_SEARCH("gif_search"),
    SHARED_CALENDARS("shared_calendars"),
    SKILL_AUTHORING("skill_authoring");

    companion object {
        /** Resolve a registered event from its wire name, or null if not registered. */
        fun forWire(wire: String): Registered? = entries.firstOrNull { it.wire == wire }
    }
}
