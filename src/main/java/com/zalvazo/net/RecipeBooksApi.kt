/*
 * Wraps the household recipe-book endpoints. Each method builds a path from its ids and hands it
 * to the shared ApiClient's fetchBody, getting back a body and a status. It then decodes the body
 * with client.json into a typed result. A body that does not decode becomes an ApiError carrying
 * the status and a generic message. The POST methods send a JSON body and pass
 * RequestTimeout.STANDARD, while the GET methods pass neither. The companion turns a failed import
 * into text for the user.
 */
package com.zalvazo.net

import java.net.SocketTimeoutException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer

/**
 * Keeps no state beyond the client, and every call takes its household id as an argument, so one
 * instance can serve any household.
 */
class RecipeBooksApi(val client: ApiClient) {
    suspend fun books(householdId: String): List<RecipeBook> {
        val (body, status) =
            client.fetchBody("/households/$householdId/recipe-books", Method.GET, null, true, null, emptyMap())
        return try {
            // Only SerializationException is caught here, so any other exception from fetchBody or
            // decoding reaches the caller unchanged.
            client.json.decodeFromString(ListSerializer(RecipeBook.serializer()), body)
        } catch (e: SerializationException) {
            // The real status is kept, so a reply that succeeded but carried a malformed body
            // still reports the code the server sent.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * The title is sent wrapped in NewRecipeBook, and the server's reply is decoded as the created
     * RecipeBook.
     */
    suspend fun createBook(householdId: String, title: String): RecipeBook {
        val (body, status) =
            client.fetchBody(
                "/households/$householdId/recipe-books",
                Method.POST,
                client.json.encodeToString(NewRecipeBook.serializer(), NewRecipeBook(title)),
                true,
                null,
                emptyMap(),
                RequestTimeout.STANDARD,
            )
        return try {
            client.json.decodeFromString(RecipeBook.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    suspend fun book(householdId: String, bookId: String): RecipeBookDetail {
        val (body, status) =
            client.fetchBody(
                "/households/$householdId/recipe-books/$bookId",
                Method.GET,
                null,
                true,
                null,
                emptyMap(),
            )
        return try {
            client.json.decodeFromString(RecipeBookDetail.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * fromBookId defaults to null and travels next to recipeId in the FileRecipe body.
     */
    suspend fun file(
        householdId: String,
        bookId: String,
        recipeId: String,
        fromBookId: String? = null,
    ): FiledRecipe {
        val (body, status) =
            client.fetchBody(
                "/households/$householdId/recipe-books/$bookId/recipes",
                Method.POST,
                client.json.encodeToString(FileRecipe.serializer(), FileRecipe(recipeId, fromBookId)),
                true,
                null,
                emptyMap(),
                RequestTimeout.STANDARD,
            )
        return try {
            client.json.decodeFromString(FiledRecipe.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * The path sits under the household rather than a book, so a recipe is fetched by its id
     * alone.
     */
    suspend fun recipe(householdId: String, recipeId: String): Recipe {
        val (body, status) =
            client.fetchBody(
                "/households/$householdId/recipes/$recipeId",
                Method.GET,
                null,
                true,
                null,
                emptyMap(),
            )
        return try {
            client.json.decodeFromString(Recipe.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Bring home a recipe read off a web page, and file it into one book at the one request. */
    suspend fun importRecipe(
        householdId: String,
        bookId: String,
        url: String,
    ): ImportedRecipe {
        // A failure from this call is what importRefusal below turns into user-facing text.
        val (body, status) =
            client.fetchBody(
                "/households/$householdId/recipe-books/$bookId/recipes/from-url",
                Method.POST,
                client.json.encodeToString(RecipeLink.serializer(), RecipeLink(url)),
                true,
                null,
                emptyMap(),
                RequestTimeout.STANDARD,
            )
        return try {
            client.json.decodeFromString(ImportedRecipe.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Removal is a POST to a /remove path rather than a DELETE, and it still sends an encoded
     * EmptyBody so the request carries JSON.
     */
    suspend fun remove(
        householdId: String,
        bookId: String,
        itemId: String,
    ): ListRemoved {
        val (body, status) =
            client.fetchBody(
                "/households/$householdId/recipe-books/$bookId/recipes/$itemId/remove",
                Method.POST,
                client.json.encodeToString(EmptyBody.serializer(), EmptyBody()),
                true,
                null,
                emptyMap(),
                RequestTimeout.STANDARD,
            )
        return try {
            client.json.decodeFromString(ListRemoved.serializer(), body)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    companion object {
        /**
         * Matched by exact equality against ApiError.detail, so any other 422 detail falls through
         * to the bad-link message.
         */
        const val UNREADABLE_DETAIL = "could not read a recipe from that page"

        /** The plain reason a web link would not bring its recipe home, as shown to the user. */
        fun importRefusal(error: Throwable): String =
            when {
                // Branch order matters, because the status checks below are only reached once the
                // error is known to be an ApiError.
                error is SocketTimeoutException ->
                    "That page took too long to answer. Try again in a minute."
                // Past this branch the error is smart-cast to ApiError. For example, ApiError(422,
                // "bad url") fails the next check and gets the paste-the-address text.
                error !is ApiError -> "That recipe was not added. ${householdErrorMessage(error)}"
                error.status == 422 && error.detail == UNREADABLE_DETAIL ->
                    "No recipe could be read from that page. It may not carry one, or it was too large to read."
                error.status == 422 ->
                    "That is not a link to a page. Paste the whole address, starting with https://"
                // A gateway timeout reads the same as a timeout on the device.
                error.status == 504 -> "That page took too long to answer. Try again in a minute."
                // For these two codes the server's own detail is shown as-is, with no prefix.
                error.status == 409 || error.status == 429 -> error.detail
                else -> "That recipe was not added. ${error.detail}"
            }
    }
}
