package com.zalvazo.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * A small rich-media embed attached to a message, referencing media hosted by
 * a provider (e.g. Giphy): the animated and still URLs, dimensions and an
 * optional title.
 */
@Serializable
data class MessageEmbed(
    val provider: String,
    val id: String,
    val url: String,
    val stillUrl: String,
    val width: Int,
    val height: Int,
    val title: String? = null
) {
    /** Whether this embed is safe to render: a giphy.com https media URL for both
     *  the animated and still variants, with sane dimension bounds. */
    val playable: Boolean
        get() =
            provider == GIPHY &&
                isGiphyMedia(url) &&
                isGiphyMedia(stillUrl) &&
                width in 1..4096 &&
                height in 1..4096

    companion object {
        /**
         * Matched case-sensitively against provider, so "Giphy" is never playable.
         */
        const val GIPHY = "giphy"

        // media, media0..media99.giphy.com and i.giphy.com.
        private val host = Regex("""media[0-9]{0,2}\.giphy\.com|i\.giphy\.com""")

        private val json =
            Json {
                ignoreUnknownKeys = true
                // Shared by parse and wire, so stillUrl is read and written as "still_url".
                namingStrategy = JsonNamingStrategy.SnakeCase
            }

        /** A URL is a giphy media URL if it is a bounded https giphy.com media
         *  URL: no whitespace or backslashes, a single host segment matching
         *  the allowlist, followed by a path. */
        fun isGiphyMedia(raw: String?): Boolean {
            if (raw == null || raw.length > 2048 || !raw.startsWith("https://")) return false
            if (raw.any { it.isWhitespace() || it == '\\' }) return false
            val afterScheme = raw.removePrefix("https://")
            val slash = afterScheme.indexOf('/')
            if (slash <= 0) return false // no host or no path
            return host.matches(afterScheme.substring(0, slash))
        }

        /** Strictly decode and validate an untrusted wire embed: malformed (or
         *  non-object) input yields null, unknown fields are ignored, and the
         *  result must be playable. */
        fun parse(element: JsonElement?): MessageEmbed? {
            if (element !is JsonObject) return null
            // Missing required fields or wrong value types throw during decoding and become null
            // here; an absent title defaults to null.
            return runCatching { json.decodeFromJsonElement<MessageEmbed>(element) }
                .getOrNull()
                ?.takeIf { it.playable }
        }

        /** Encode for the wire. */
        fun wire(embed: MessageEmbed): JsonElement =
            json.encodeToJsonElement(embed)
    }
}
