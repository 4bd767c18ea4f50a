package com.zalvazo.net

import com.zalvazo.copy.AssistantCopy
import kotlinx.serialization.SerializationException

/** Calendar-sharing helpers: error copy, the `webcal://` conversion, and the feed-token endpoints. */

/** Capability name for calendar sharing. */
const val CALENDAR_SHARE_CAPABILITY = "calendar.share"

const val HTTPS_SCHEME = "https://"
const val WEBCAL_SCHEME = "webcal://"

/** Plain-language copy for calendar errors. Non-API errors are treated as connection failures. */
fun calendarErrorMessage(
    error: Throwable,
    fallback: String = "That did not save. Nothing on the calendar has changed.",
    assistant: String? = null,
): String = when {
    // Order matters: 403 and 404 are checked before detail, so server text never replaces these
    // messages.
    error is ApiError && error.status == 403 ->
        "That calendar is shared from another household and is read-only here. Changes belong to the house that owns it."

    error is ApiError && error.status == 404 -> "That event is not on this household's calendar"

    // An empty detail falls through to the fallback.
    error is ApiError && error.detail.isNotEmpty() -> error.detail

    error is ApiError -> fallback

    else -> AssistantCopy.render("Cannot reach {assistant}. Check your connection.", assistant)
}

/** The `webcal://` subscribe URI for an `https://` feed URL; null for any other input. */
fun CalendarsApi.Companion.webcal(url: String): String? =
    if (url.startsWith(HTTPS_SCHEME)) WEBCAL_SCHEME + url.removePrefix(HTTPS_SCHEME) else null

/** `GET /households/{id}/calendars/{id}/feed-token` — the calendar's feed tokens. */
suspend fun CalendarsApi.feedTokens(householdId: String, calendarId: String): CalendarFeedTokenList {
    val (body, status) = client.fetchBody(
        "/households/$householdId/calendars/$calendarId/feed-token",
        Method.GET,
        null,
        true,
        null,
        emptyMap(),
    )
    // A body that fails to decode becomes an ApiError with the response status.
    // calendarErrorMessage then shows its non-empty detail, not the connection message, unless the
    // status is 403 or 404.
    return try {
        client.json.decodeFromString(CalendarFeedTokenList.serializer(), body)
    } catch (e: SerializationException) {
        throw ApiError(status, "Something went wrong. Try again.")
    }
}

/** `POST …/feed-token` — mint an iCal subscribe link. */
suspend fun CalendarsApi.mintFeedToken(
    householdId: String,
    calendarId: String,
    label: String? = null,
): CalendarFeedLink {
    val body = client.json.encodeToString(MintFeedToken.serializer(), MintFeedToken(label))
    // Only this call sets a timeout; the other feed-token calls leave it unset.
    val (responseBody, status) = client.fetchBody(
        "/households/$householdId/calendars/$calendarId/feed-token",
        Method.POST,
        body,
        true,
        null,
        emptyMap(),
        timeout = RequestTimeout.STANDARD,
    )
    return try {
        client.json.decodeFromString(CalendarFeedLink.serializer(), responseBody)
    } catch (e: SerializationException) {
        throw ApiError(status, "Something went wrong. Try again.")
    }
}

/** `DELETE …/feed-token/{tokenId}` — revoke a feed token. The acknowledgement is decoded and discarded. */
suspend fun CalendarsApi.revokeFeedToken(
    householdId: String,
    calendarId: String,
    tokenId: String,
) {
    val (body, status) = client.fetchBody(
        "/households/$householdId/calendars/$calendarId/feed-token/$tokenId",
        Method.DELETE,
        null,
        true,
        null,
        emptyMap(),
    )
    // Decoding still fails the call when the acknowledgement has an unexpected shape.
    try {
        client.json.decodeFromString(RevokedFeedToken.serializer(), body)
    } catch (e: SerializationException) {
        throw ApiError(status, "Something went wrong. Try again.")
    }
}
