package com.zalvazo.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonObject

/**
 * Reply/quote pointer for one chat message, sent with a snake_case wire shape:
 * `{id, seq, author, author_person_id, preview, deleted, gif, attachment_count, attachment_kind}`.
 *
 * All fields are optional except `id`.
 */
@Serializable
data class MessageQuote(
    val id: String,
    val seq: Int? = null,
    val author: String? = null,
    val authorPersonId: String? = null,
    val preview: String? = null,
    val deleted: Boolean = false,
    val gif: Boolean = false,
    val attachmentCount: Int = 0,
    /** `"photo"` when every attachment is an image, `"file"` otherwise. */
    val attachmentKind: String? = null,
) {
    companion object {
        const val KIND_PHOTO = "photo"

        // snake_case wire names; unknown keys are ignored.
        private val json = Json {
            ignoreUnknownKeys = true
            // Maps attachmentCount to attachment_count when both parsing and writing. Default
            // values are not encoded, so wire() omits fields such as deleted=false or a null
            // preview.
            namingStrategy = JsonNamingStrategy.SnakeCase
        }

        /**
         * Parse an untrusted [JsonElement]. Returns null when it is not an object
         * or cannot be decoded.
         */
        fun parse(element: JsonElement?): MessageQuote? = try {
            if (element !is JsonObject) null
            else json.decodeFromJsonElement(serializer(), element)
        } catch (_: Throwable) {
            // A missing id or a wrongly typed field ends up here, so callers get null rather than
            // an exception.
            null
        }

        /** Serialize to the snake_case wire shape. */
        fun wire(quote: MessageQuote): JsonElement = json.encodeToJsonElement(serializer(), quote)

        /**
         * The minimal pointer for quoting [message]; the preview is the first 200
         * characters of a non-blank body.
         */
        fun of(message: ChatMessage): MessageQuote = MessageQuote(
            id = message.id,
            seq = message.seq,
            author = message.author,
            authorPersonId = message.authorPersonId,
            preview = message.body.takeIf { it.isNotBlank() }?.take(200),
            deleted = false,
            gif = message.gif != null,
            attachmentCount = message.attachments.size,
            attachmentKind = when {
                // Checked before the any() test, because any() is false on an empty list and would
                // otherwise mark zero attachments as KIND_PHOTO; zero attachments leave the kind
                // null.
                message.attachments.isEmpty() -> null
                message.attachments.any { it.kind != "image" } -> "file"
                else -> KIND_PHOTO
            },
        )
    }
}
