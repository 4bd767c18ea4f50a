package com.zalvazo.net

import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Thread-category CRUD against the home-scoped `/households/...` routes.
 * Thin calls only: a body that can't be decoded surfaces as an [ApiError] with the response status.
 */
class ThreadCategoriesApi(private val client: ApiClient) {

    /** All categories — `GET /households/{h}/thread-categories`. */
    suspend fun page(home: String): ThreadCategoryPage {
        val (body, code) = client.fetchBody(
            "/households/$home/thread-categories", Method.GET, null, true, null, emptyMap()
        )
        // Only SerializationException becomes an ApiError, and the status from fetchBody is kept
        // so callers know which response was undecodable.
        return try {
            client.json.decodeFromString<ThreadCategoryPage>(body)
        } catch (e: SerializationException) {
            throw ApiError(code, "Something went wrong. Try again.")
        }
    }

    /** Creates a category — `POST …`. */
    suspend fun create(home: String, name: String): ThreadCategory {
        val (body, code) = client.fetchBody(
            "/households/$home/thread-categories", Method.POST, client.json.encodeToString(Name(name)),
            true, null, emptyMap(), RequestTimeout.STANDARD
        )
        return try {
            client.json.decodeFromString<ThreadCategory>(body)
        } catch (e: SerializationException) {
            throw ApiError(code, "Something went wrong. Try again.")
        }
    }

    /** Renames a category — `PATCH …/{id}` with only the name; ordering stays untouched. */
    suspend fun rename(home: String, id: String, name: String): ThreadCategory {
        val (body, code) = client.fetchBody(
            "/households/$home/thread-categories/$id", Method.PATCH, client.json.encodeToString(Name(name)),
            true, null, emptyMap(), RequestTimeout.STANDARD
        )
        return try {
            client.json.decodeFromString<ThreadCategory>(body)
        } catch (e: SerializationException) {
            throw ApiError(code, "Something went wrong. Try again.")
        }
    }

    /** Moves a category within the order — `PATCH …/{id}` with the new sort order. */
    suspend fun reorder(home: String, id: String, sortOrder: Int): ThreadCategory {
        // Same route and verb as rename; only the body decides which field changes.
        val (body, code) = client.fetchBody(
            "/households/$home/thread-categories/$id", Method.PATCH, client.json.encodeToString(Order(sortOrder)),
            true, null, emptyMap(), RequestTimeout.STANDARD
        )
        return try {
            client.json.decodeFromString<ThreadCategory>(body)
        } catch (e: SerializationException) {
            throw ApiError(code, "Something went wrong. Try again.")
        }
    }

    /** Removes a category — `DELETE …/{id}`. */
    suspend fun remove(home: String, id: String) {
        // No response body is read or checked after a delete.
        client.requestNoContent("/households/$home/thread-categories/$id", Method.DELETE, true)
    }

    /** Files a thread onto a category, or out of one when [category] is null — `PUT …/threads/{t}/category`. */
    suspend fun move(home: String, thread: String, category: String?) {
        // The body is an Assignment whether or not category is null; how a null id is written
        // follows the shared client.json settings.
        val (body, code) = client.fetchBody(
            "/households/$home/threads/$thread/category", Method.PUT, client.json.encodeToString(Assignment(category)),
            true, null, emptyMap(), RequestTimeout.STANDARD
        )
        // The echoed body is decoded only to check its shape; a missing categoryId passes because
        // of the null default.
        try {
            // The echoed assignment is only validated, not returned.
            client.json.decodeFromString<Assignment>(body)
        } catch (e: SerializationException) {
            throw ApiError(code, "Something went wrong. Try again.")
        }
    }

    @Serializable
    private data class Name(val name: String)

    /**
     * Serialized as the single field sortOrder, so a reorder request carries no name.
     */
    @Serializable
    private data class Order(val sortOrder: Int)

    /**
     * Defaults to null so that a response without categoryId still decodes, which move relies on
     * when a thread leaves every category.
     */
    @Serializable
    private data class Assignment(val categoryId: String? = null)
}
