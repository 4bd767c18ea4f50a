/*
 * Holds a calendar's feed tokens, decoded by feedTokens.
 */
package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * A missing limit key decodes as null.
 */
@Serializable
data class CalendarFeedTokenList(val feeds: List<CalendarFeedToken>, val limit: Int? = null)
