/*
 * Wraps a household's chat endpoints on top of ApiClient: most methods build a household-scoped
 * path, encode a request body with client.json where one is needed, call fetchBody and decode the
 * reply into a model type. A reply that fails to decode becomes an ApiError carrying the status
 * returned with it. Methods that return Unit discard the reply, except report, which decodes a
 * receipt only to check its shape. stream is the one long-lived call: it feeds lines through its
 * own SseReader and sends state frames to Devices and answer events to the caller. The class holds
 * no state of its own beyond the client, so calls need no set order.
 */
package com.zalvazo.net

import com.zalvazo.location.LocatedAsk
import com.zalvazo.location.LocationContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject

/**
 * Chat threads, sub-threads, messages and answer streams of a household.
 */
class ChatApi(private val client: ApiClient) {

    /**
     * Returns nothing. Whatever fetchBody throws reaches the caller unchanged.
     */
    suspend fun deleteThread(householdId: String, threadId: String) {
        client.fetchBody(
            "/households/$householdId/threads/$threadId",
            Method.DELETE,
            authenticated = true,
        )
    }

    suspend fun threads(householdId: String): List<ChatThreadSummary> {
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads", Method.GET, authenticated = true,
        )
        // A reply that does not match the expected type is turned into an ApiError with the status
        // fetchBody returned, so callers catch one error type. The same try/catch recurs in every
        // decoding method below.
        return try {
            client.json.decodeFromString<List<ChatThreadSummary>>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * The caller's threads across households, limited to [householdIds]
     * when any are given.
     */
    @Throws(ApiError::class)
    suspend fun threadsEverywhere(
        householdIds: Set<String> = emptySet(),
    ): CombinedThreads {
        // Sorting makes equal sets give the same path whatever their iteration order. For example,
        // {"b","a"} gives "/aggregate/threads?household_id=a&household_id=b", and an empty set
        // asks for every household.
        val path = if (householdIds.isEmpty()) EVERYWHERE else
            "$EVERYWHERE?" + householdIds.sorted()
                .joinToString("&") { "household_id=$it" }
        val (data, status) = client.fetchBody(path, Method.GET, authenticated = true)
        return try {
            client.json.decodeFromString<CombinedThreads>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    suspend fun openThread(
        householdId: String,
        kind: String = KIND_GROUP,
        title: String,
        bobbyMode: String = MODE_AUTOMATIC,
        visibility: String? = null,
    ): ChatThread {
        // title has no default but sits after the defaulted kind, so callers must use named
        // arguments to keep kind at KIND_GROUP. A null visibility is passed into the body as null.
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads",
            Method.POST,
            client.json.encodeToString(OpenThreadBody(kind, title, bobbyMode, visibility)),
            authenticated = true,
            timeout = RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ChatThread>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * bobbyMode is sent as given. It is not checked against bobbyModes here.
     */
    suspend fun setBobbyMode(
        householdId: String,
        threadId: String,
        bobbyMode: String,
    ): ChatThread {
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads/$threadId",
            Method.PATCH,
            client.json.encodeToString(SetModeBody(bobbyMode)),
            authenticated = true,
            timeout = RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ChatThread>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Rename a thread; the title is sent trimmed. */
    suspend fun renameThread(
        householdId: String,
        threadId: String,
        title: String,
    ): ChatThread {
        // Only surrounding whitespace is removed, so a title of "  " is sent as an empty string.
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads/$threadId/title",
            Method.PUT,
            client.json.encodeToString(RenameBody(title.trim())),
            authenticated = true,
            timeout = RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ChatThread>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    suspend fun setVisibility(
        householdId: String,
        threadId: String,
        visibility: String,
    ): ChatThread {
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads/$threadId/visibility",
            Method.PUT,
            client.json.encodeToString(SetVisibilityBody(visibility)),
            authenticated = true,
            timeout = RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ChatThread>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * lastReadSeq is sent as given. No timeout is passed and the reply is dropped.
     */
    suspend fun markRead(
        householdId: String,
        threadId: String,
        lastReadSeq: Int,
    ) {
        client.fetchBody(
            "/households/$householdId/threads/$threadId/read",
            Method.POST,
            client.json.encodeToString(MarkReadBody(lastReadSeq)),
            authenticated = true,
        )
    }

    /**
     * Open a sub-thread under a parent thread, optionally starting from
     * [starterMessageId]. A blank title is sent as null.
     */
    @Throws(ApiError::class)
    suspend fun openSubthread(
        householdId: String,
        parentThreadId: String,
        title: String?,
        starterMessageId: String?,
    ): ChatThread {
        // Blank input is sent as null. For example, "  " becomes null, " Trip " becomes "Trip",
        // and a null title stays null.
        val cleanTitle = title?.trim()?.takeIf { it.isNotEmpty() }
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads/$parentThreadId/subthreads",
            Method.POST,
            client.json.encodeToString(
                OpenSubthreadBody(title = cleanTitle, starterMessageId = starterMessageId),
            ),
            authenticated = true,
            timeout = RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ChatThread>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** The sub-threads under a parent thread. */
    suspend fun subthreads(
        householdId: String,
        parentThreadId: String,
    ): List<SubthreadRow> {
        // This uses the same path as openSubthread, but with GET it lists the sub-threads instead
        // of creating one.
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads/$parentThreadId/subthreads",
            Method.GET,
            authenticated = true,
        )
        return try {
            client.json.decodeFromString<List<SubthreadRow>>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** One card's map image, as raw bytes. */
    suspend fun cardMap(
        householdId: String,
        threadId: String,
        messageId: String,
        index: Int,
        width: Int,
        height: Int,
        scale: Int,
        scheme: String,
    ): ByteArray = client.fetchBytes(
        "/households/$householdId/threads/$threadId/messages/$messageId" +
            "/cards/$index/map",
        query = mapOf(
            "width" to width.toString(),
            "height" to height.toString(),
            "scale" to scale.toString(),
            "scheme" to scheme,
        ),
        authenticated = true,
    )

    /** Request a URL for one named artefact of a message attachment. */
    suspend fun artefactUrl(
        householdId: String,
        threadId: String,
        messageId: String,
        attachmentId: String,
        name: String,
    ): ArtefactUrl {
        // The POST carries an encoded EmptyBody rather than no body. The name is placed straight
        // into the path.
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads/$threadId/messages/$messageId" +
                "/attachments/$attachmentId/artefacts/$name/url",
            Method.POST,
            client.json.encodeToString(EmptyBody()),
            authenticated = true,
            timeout = RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ArtefactUrl>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    suspend fun attachmentUrl(
        householdId: String,
        threadId: String,
        messageId: String,
        attachmentId: String,
    ): AttachmentUrl {
        // This mirrors artefactUrl without the artefact segment, returning a URL for the
        // attachment itself.
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads/$threadId/messages/$messageId" +
                "/attachments/$attachmentId/url",
            Method.POST,
            client.json.encodeToString(EmptyBody()),
            authenticated = true,
            timeout = RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<AttachmentUrl>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    suspend fun messages(
        householdId: String,
        threadId: String,
        afterSeq: Int? = null,
        limit: Int? = null,
    ): List<ChatMessage> {
        // Named arguments are needed here because query comes after the optional body parameter.
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads/$threadId/messages",
            method = Method.GET,
            authenticated = true,
            query = buildMap {
                // Only the values that are set become query parameters. afterSeq=10 with
                // limit=null sends just after_seq=10, and two nulls send an empty query.
                afterSeq?.let { put("after_seq", it.toString()) }
                limit?.let { put("limit", it.toString()) }
            },
        )
        return try {
            client.json.decodeFromString<List<ChatMessage>>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Ask for a drawing draft from a JPEG photo sent as base64, building on
     * [previous] when it is set.
     */
    suspend fun readVision(
        householdId: String,
        imageBase64: String,
        previous: JsonObject?,
    ): JsonObject {
        // The media type is fixed to "image/jpeg", so imageBase64 must hold JPEG data. previous is
        // null for a first draft and set to a returned draft to build on it.
        val (data, status) = client.fetchBody(
            "/households/$householdId/vision/draft",
            Method.POST,
            client.json.encodeToString(
                VisionRequest(imageBase64, "image/jpeg", previous),
            ),
            authenticated = true,
            timeout = RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<JsonObject>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    suspend fun send(
        householdId: String,
        threadId: String,
        body: String,
        clientId: String,
        attachmentAssetIds: List<String> = emptyList(),
        visionDraft: JsonObject? = null,
        embed: MessageEmbed? = null,
        replyTo: String? = null,
    ): SentMessage {
        // Every optional field is forwarded into SayBody as given. attachmentAssetIds defaults to
        // an empty list, and the other optional fields default to null.
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads/$threadId/messages",
            method = Method.POST,
            body = client.json.encodeToString(
                SayBody(
                    body = body,
                    clientId = clientId,
                    attachmentAssetIds = attachmentAssetIds,
                    visionDraft = visionDraft,
                    embed = embed,
                    replyTo = replyTo,
                ),
            ),
            authenticated = true,
            timeout = RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<SentMessage>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Edit a message in place. `expectedBody` is the body the editor last
     * saw. The edited message comes back.
     */
    suspend fun editMessage(
        householdId: String, threadId: String, messageId: String,
        body: String, expectedBody: String,
    ): ChatMessage {
        // Both the new body and expectedBody go to the server, which returns the message as it
        // stands after the edit.
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads/$threadId/messages/$messageId",
            method = Method.PATCH,
            body = client.json.encodeToString(EditMessageBody(body, expectedBody)),
            authenticated = true,
            timeout = RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ChatMessage>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Retry an answer to a message. */
    suspend fun retryMessage(
        householdId: String, threadId: String, messageId: String,
    ): Retried {
        // A reply that leaves out replaced decodes to an empty list through the Retried default.
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads/$threadId/messages/$messageId/retry",
            method = Method.POST,
            body = client.json.encodeToString(EmptyBody()),
            authenticated = true,
            timeout = RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<Retried>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** The message a retry produced and the messages it replaced. */
    @Serializable
    data class Retried(
        val messageId: String,
        val replaced: List<String> = emptyList(),
    )

    /** Remove one message. */
    suspend fun removeMessage(
        householdId: String, threadId: String, messageId: String,
    ) {
        /**
         * Removal is a POST to a /remove path, not a DELETE. No timeout is passed and the reply is
         * dropped.
         */
        client.fetchBody(
            "/households/$householdId/threads/$threadId/messages/$messageId/remove",
            method = Method.POST,
            body = client.json.encodeToString(EmptyBody()),
            authenticated = true,
        )
    }

    /**
     * Report a message with a reason. The receipt is decoded only so that
     * a malformed reply fails.
     */
    suspend fun report(
        householdId: String,
        threadId: String,
        messageId: String,
        reason: String,
    ) {
        // The decoded receipt is thrown away. Only a decoding failure matters, and it becomes an
        // ApiError.
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads/$threadId/messages/$messageId/report",
            method = Method.POST,
            body = client.json.encodeToString(ReportBody(reason)),
            authenticated = true,
            timeout = RequestTimeout.STANDARD,
        )
        try {
            client.json.decodeFromString<ReportReceipt>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Open the answer stream of a thread. [onOpen] is handed to the stream
     * and [onEvent] receives each parsed answer event.
     *
     * When [messageId] is set, the request names the message to answer,
     * together with the location context of [locatedAsk], the [retry] flag
     * and whether the ask is a location lookup only.
     */
    suspend fun stream(
        householdId: String,
        threadId: String,
        locatedAsk: LocatedAsk? = null,
        messageId: String? = locatedAsk?.messageId,
        retry: Boolean = false,
        onOpen: suspend () -> Unit = {},
        onEvent: suspend (AnswerEvent) -> Unit,
    ) {
        // State frames are not chat: they update the device state instead
        // of being passed on as an AnswerEvent.
        val reader = SseReader()
        // requestBody is null when messageId is null, so the stream opens without naming a
        // message. messageId defaults to locatedAsk?.messageId. When messageId is given but
        // locatedAsk is null, locationContext is null and locationLookupOnly is false. A new
        // SseReader is made for each call, so partial frames never leak between streams.
        client.streamLines(
            path = "/households/$householdId/threads/$threadId/stream",
            authenticated = true,
            requestBody = messageId?.let {
                client.json.encodeToString(
                    GenerationRequest(
                        messageId = it,
                        locationContext = locatedAsk?.locationContext,
                        retry = retry,
                        locationLookupOnly = locatedAsk?.locationLookupOnly ?: false,
                    ),
                )
            },
            onOpen = onOpen,
        ) { line ->
            when (val frame = reader.feed(line) ?: return@streamLines) {
                // A null from reader.feed makes the lambda return early, so that line dispatches
                // nothing. A completed frame is dispatched on its SseFrame case, and only Event
                // frames reach onEvent.
                SseFrame.BobbyWakes -> Devices.declareAwake()
                SseFrame.BobbyParks -> Devices.declareParked()
                is SseFrame.Event -> onEvent(frame.event)
            }
        }
    }

    /** The state of the answer generation for one message. */
    @Serializable
    data class Generation(
        val status: String,
        val retryable: Boolean,
        val messageId: String? = null,
    )

    /**
     * Reads the state of the answer generation for one message. This uses the same
     * decode-or-ApiError path as the other reads and passes no timeout.
     */
    @Throws(ApiError::class)
    suspend fun generation(
        householdId: String, threadId: String, messageId: String,
    ): Generation {
        val (data, status) = client.fetchBody(
            "/households/$householdId/threads/$threadId/messages/$messageId/generation",
            method = Method.GET,
            authenticated = true,
        )
        return try {
            client.json.decodeFromString<Generation>(data)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Wire strings and limits shared with callers, plus two pure helpers.
     */
    companion object {
        /**
         * Page sizes for the messages limit. messages forwards limit unchanged and does not clamp
         * it to these.
         */
        const val DEFAULT_PAGE = 50
        const val MAX_PAGE = 200
        const val ATTACHMENT_LIMIT = 10
        /**
         * This is the only path here that is not under /households. threadsEverywhere appends
         * household_id filters to it.
         */
        const val EVERYWHERE = "/aggregate/threads"
        const val KIND_GROUP = "group"
        const val GENERATION_RUNNING = "running"
        /**
         * This is the detail text routeIsMissing compares against, exactly and with case.
         */
        const val ROUTE_NOT_FOUND_DETAIL = "Not Found"

        /**
         * Tells a 404 whose detail is exactly "Not Found" apart from other 404s and other errors.
         * For example, ApiError(404, "Not Found") gives true, ApiError(404, "Thread gone") gives
         * false, and any non-ApiError Throwable gives false.
         */
        fun routeIsMissing(error: Throwable): Boolean =
            error is ApiError &&
                error.status == 404 &&
                error.detail == ROUTE_NOT_FOUND_DETAIL

        const val MODE_AUTOMATIC = "automatic"
        const val MODE_MENTIONED = "mentioned"

        /** The participation mode in which Bobby stays out. */
        const val MODE_OUT = "out"
        /**
         * Lists the three mode constants in the order automatic, mentioned, out.
         */
        val bobbyModes = listOf(MODE_AUTOMATIC, MODE_MENTIONED, MODE_OUT)
        val locationPurposes = listOf("weather", "nearby", "trip", "directions", "grocery")

        /**
         * These are the two values threadIsPrivate recognises. Any other string, including other
         * casings, maps to null.
         */
        const val VISIBILITY_PUBLIC = "public"
        const val VISIBILITY_PRIVATE = "private"

        /** The one-shot location share's method name on the wire. */
        const val SHARE_CURRENT_LOCATION = "share_current_location"

        const val AUTHOR_PERSON = "person"
        const val AUTHOR_ASSISTANT = "assistant"

        /**
         * Whether a thread with this visibility is private; null for an
         * unknown visibility.
         */
        fun threadIsPrivate(visibility: String?): Boolean? = when (visibility) {
            // Only the exact private value gives true. null input falls to the else branch and
            // yields null.
            VISIBILITY_PRIVATE -> true
            VISIBILITY_PUBLIC -> false
            else -> null
        }
    }

    /**
     * Body for report, holding only the reason.
     */
    @Serializable
    private data class ReportBody(val reason: String)

    /** Decoded only so that a malformed receipt fails. */
    @Serializable
    private data class ReportReceipt(val id: String, val status: String)

    /**
     * Body for editMessage, carrying the new text together with the text it replaces.
     */
    @Serializable
    private data class EditMessageBody(
        val body: String,
        /** the body the editor last saw */
        val expectedBody: String,
    )

    /**
     * Stream request body. The defaults match what stream passes when no locatedAsk or retry is
     * given.
     */
    @Serializable
    private data class GenerationRequest(
        val messageId: String,
        val locationContext: LocationContext? = null,
        val retry: Boolean = false,
        val locationLookupOnly: Boolean = false,
    )

}
