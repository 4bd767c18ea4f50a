/*
 * Wraps household list endpoints as suspend calls. Each call builds a path from the given ids,
 * sends one request through the shared client and decodes the reply text with the client's own
 * Json instance. Reads use GET with no body. Most writes encode a request model or an EmptyBody
 * and pass RequestTimeout.STANDARD. The methods keep no state beyond the client and can be called
 * in any order. Nothing wraps fetchBody itself, so whatever it throws reaches the caller
 * unchanged; only decoding failures are turned into ApiError here.
 */
package com.zalvazo.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString

// Lists, list items and custom list types of a household. Every call goes
// through [ApiClient.fetchBody]; a body the client cannot decode becomes an
// [ApiError] carrying the response status and a generic message.
class ListsApi(val client: ApiClient) {

    /** One household's lists. */
    suspend fun lists(householdId: String): List<HouseholdList> {
        // The pair from fetchBody is destructured into the reply text and the status code. The
        // status is used only to build the ApiError if decoding fails below.
        val (text, status) = client.fetchBody(
            "/households/$householdId/lists",
            Method.GET,
            null,
            true,
            null,
            emptyMap(),
        )
        // Only SerializationException is caught. The status is never checked, so any reply that
        // decodes into the target type is returned as a result.
        return try {
            client.json.decodeFromString<List<HouseholdList>>(text)
        } catch (e: SerializationException) {
            // The caught exception is dropped, so neither its message nor its cause reaches the
            // ApiError; only the status and the fixed text do.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** A list's detail page. */
    suspend fun list(householdId: String, listId: String): ListDetail {
        val (text, status) = client.fetchBody(
            "/households/$householdId/lists/$listId",
            Method.GET,
            null,
            true,
            null,
            emptyMap(),
        )
        return try {
            client.json.decodeFromString<ListDetail>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * The NewListItem is encoded with the same Json instance that decodes the returned ListItem,
     * so both directions follow one configuration.
     */
    suspend fun add(householdId: String, listId: String, item: NewListItem): ListItem {
        val (text, status) = client.fetchBody(
            "/households/$householdId/lists/$listId/items",
            Method.POST,
            client.json.encodeToString(item),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ListItem>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * The PATCH body is only ItemPatch(checked), so one call both checks and unchecks an item and
     * returns the item as the reply gives it.
     */
    suspend fun setChecked(
        householdId: String,
        listId: String,
        itemId: String,
        checked: Boolean,
    ): ListItem {
        val (text, status) = client.fetchBody(
            "/households/$householdId/lists/$listId/items/$itemId",
            Method.PATCH,
            client.json.encodeToString(ItemPatch(checked)),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ListItem>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    suspend fun remove(
        householdId: String,
        listId: String,
        itemId: String,
    ): ListItem {
        // Removal is a POST to a /remove sub-path rather than a DELETE. It sends an encoded
        // EmptyBody instead of null, so the request still carries a JSON body.
        val (text, status) = client.fetchBody(
            "/households/$householdId/lists/$listId/items/$itemId/remove",
            Method.POST,
            client.json.encodeToString(EmptyBody()),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ListItem>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Clearing answers with the whole ListDetail, so a caller can replace its detail view from the
     * result instead of calling list again.
     */
    suspend fun clear(householdId: String, listId: String): ListDetail {
        val (text, status) = client.fetchBody(
            "/households/$householdId/lists/$listId/clear",
            Method.POST,
            client.json.encodeToString(EmptyBody()),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ListDetail>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** The household's list types. */
    suspend fun listTypes(householdId: String): List<ListType> {
        val (text, status) = client.fetchBody(
            "/households/$householdId/list-types",
            Method.GET,
            null,
            true,
            null,
            emptyMap(),
        )
        return try {
            client.json.decodeFromString<List<ListType>>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * The typeId in the path selects which type's fields are returned.
     */
    suspend fun fields(householdId: String, typeId: String): List<ListField> {
        val (text, status) = client.fetchBody(
            "/households/$householdId/list-types/$typeId/fields",
            Method.GET,
            null,
            true,
            null,
            emptyMap(),
        )
        return try {
            client.json.decodeFromString<List<ListField>>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Posts to the same path that listTypes reads; only the method tells the two calls apart.
     */
    suspend fun createType(householdId: String, type: NewListType): ListType {
        val (text, status) = client.fetchBody(
            "/households/$householdId/list-types",
            Method.POST,
            client.json.encodeToString(type),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ListType>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * The annotation declares ApiError to Java callers; the other methods here can throw the same
     * error without declaring it.
     */
    @Throws(ApiError::class)
    suspend fun addField(
        householdId: String,
        typeId: String,
        field: NewListField,
    ): ListField {
        val (text, status) = client.fetchBody(
            "/households/$householdId/list-types/$typeId/fields",
            Method.POST,
            client.json.encodeToString(field),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ListField>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Returns ListRemoved, the same reply type as removeList, rather than the removed field.
     */
    suspend fun removeField(
        householdId: String,
        typeId: String,
        fieldId: String,
    ): ListRemoved {
        val (text, status) = client.fetchBody(
            "/households/$householdId/list-types/$typeId/fields/$fieldId/remove",
            Method.POST,
            client.json.encodeToString(EmptyBody()),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ListRemoved>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    // --- Lists page authoring ---

    /** Create a list. */
    suspend fun createList(householdId: String, newList: NewList): ListStub {
        // Answers with a ListStub rather than a ListDetail, as rename does below.
        val (text, status) = client.fetchBody(
            "/households/$householdId/lists",
            Method.POST,
            client.json.encodeToString(newList),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ListStub>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Rename a list. */
    suspend fun rename(householdId: String, listId: String, title: String): ListStub {
        // Sends a PUT on the /title sub-path with the new title wrapped in ListTitle.
        val (text, status) = client.fetchBody(
            "/households/$householdId/lists/$listId/title",
            Method.PUT,
            client.json.encodeToString(ListTitle(title)),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ListStub>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Set (PUT) or clear (DELETE) the caller's favorite mark on a list. */
    @Throws(ApiError::class)
    suspend fun setFavorite(
        householdId: String,
        listId: String,
        favorite: Boolean,
    ): FavoriteAnswer {
        // The flag picks the method: PUT for true, DELETE for false. Neither sends a body, and
        // unlike the other writes in this class no timeout argument is passed.
        val (text, status) = client.fetchBody(
            "/households/$householdId/lists/$listId/favorite",
            if (favorite) Method.PUT else Method.DELETE,
            null,
            true,
            null,
            emptyMap(),
        )
        return try {
            client.json.decodeFromString<FavoriteAnswer>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Remove a list. */
    suspend fun removeList(householdId: String, listId: String): ListRemoved {
        // Like the field removal, this is a POST with an EmptyBody to a /remove path, here on the
        // list itself.
        val (text, status) = client.fetchBody(
            "/households/$householdId/lists/$listId/remove",
            Method.POST,
            client.json.encodeToString(EmptyBody()),
            true,
            null,
            emptyMap(),
            RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString<ListRemoved>(text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Both helpers accept any Throwable and return false for anything that is not an ApiError.
     * Decode failures above are rethrown with the reply's status, so an undecodable body still
     * matches. For example, an undecodable 403 reply to setChecked makes isSomebodyElsesList true.
     */
    companion object {
        /** True when [error] is an [ApiError] with status `409` (Conflict). */
        fun isRefusalInWords(error: Throwable): Boolean =
            error is ApiError && error.status == 409

        /**
         * True when [error] is an [ApiError] with status `403` (Forbidden).
         * Kept separate from [isRefusalInWords].
         */
        fun isSomebodyElsesList(error: Throwable): Boolean =
            error is ApiError && error.status == 403
    }
}
