/*
 * Wraps ApiClient calls that read a thread's linked household lists, link or unlink one, and
 * create a household list. Each call builds its path from the ids passed in, encodes any request
 * body with client.json, and decodes the reply with the same instance. A reply that cannot be
 * decoded is rethrown as ApiError with the returned status and a generic message.
 */
package com.zalvazo.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/** Calls that link household lists to a thread. */
public class ThreadListsApi(private val client: ApiClient) {
    public suspend fun page(home: String, thread: String): ThreadListPage {
        // fetchBody yields the response text paired with a status. The status is used only to
        // report a decode failure.
        val (text, status) = client.fetchBody(
            "/households/$home/threads/$thread/lists",
            Method.GET,
            null,
            true,
            null,
            emptyMap(),
        )
        return try {
            // The target type, ThreadListPage, is inferred from the function's return type.
            client.json.decodeFromString(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Links a list to the thread → the refreshed page. */
    public suspend fun link(home: String, thread: String, list: String): ThreadListPage {
        // The list id is sent inside LinkBody, so it travels under the JSON key listId. The reply
        // is decoded as the full ThreadListPage.
        val (text, status) = client.fetchBody(
            "/households/$home/threads/$thread/lists",
            Method.POST,
            client.json.encodeToString(LinkBody(list)),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Unlinks a list from the thread. */
    public suspend fun unlink(home: String, thread: String, list: String) {
        // The list id goes in the path rather than a body, and no reply body is decoded here.
        client.requestNoContent(
            "/households/$home/threads/$thread/lists/$list",
            Method.DELETE,
            true,
        )
    }

    /** Creates a list in the household → the new id. */
    public suspend fun create(home: String, title: String): String {
        val (text, status) = client.fetchBody(
            "/households/$home/lists",
            Method.POST,
            client.json.encodeToString(CreateBody(title)),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            // Only the id field of the reply is returned, and it is decoded through Created.
            client.json.decodeFromString<Created>(text).id
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Property names in these classes are the JSON keys sent or expected, so renaming one changes
     * what goes over the wire.
     */
    @Serializable private data class Created(val id: String)

    @Serializable private data class LinkBody(val listId: String)

    @Serializable private data class CreateBody(val title: String)
}
