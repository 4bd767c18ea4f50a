package com.zalvazo.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonObject

/**
 * Summary card for a sub-thread. The payload is flat: a list of cards, not a
 * tree. Each card's `threadId` identifies the child conversation it opens.
 */
@Serializable
data class SubthreadCard(
    /** The child conversation this card opens. */
    val threadId: String,
    /** Display title, if any. */
    val title: String? = null,
    val createdByPersonId: String? = null,
    /** Messages in the child. */
    val messageCount: Int,
    /** Last activity timestamp. */
    val lastActivityAt: String,
) {
    companion object {
        /** Lenient decoder using snake_case keys. */
        private val json = Json {
            // Undeclared keys are skipped, so extra server fields don't fail decoding.
            ignoreUnknownKeys = true
            // Property names map to snake_case, e.g. messageCount is read and written as
            // message_count.
            namingStrategy = JsonNamingStrategy.SnakeCase
        }

        /** Parse one from a raw JSON object; `null` if it isn't a valid card. */
        fun parse(element: JsonElement?): SubthreadCard? {
            return try {
                // Arrays, primitives and JSON null return null without attempting a decode.
                if (element !is JsonObject) return null
                json.decodeFromJsonElement(serializer(), element)
            } catch (_: Throwable) {
                null
            }
        }

        /** Serialize one in the wire's snake_case keys. */
        fun wire(card: SubthreadCard): JsonElement = json.encodeToJsonElement(serializer(), card)
    }
}
