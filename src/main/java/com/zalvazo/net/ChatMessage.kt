package com.zalvazo.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Fields with defaults may be absent from incoming JSON. The parsed properties below have no
 * backing field, so they are never serialized and re-parse their raw JSON on every read; keep the
 * result when it is needed repeatedly.
 */
@Serializable
data class ChatMessage(
    val id: String,
    val seq: Int,
    val author: String,
    val authorPersonId: String? = null,
    val body: String,
    val clientId: String? = null,
    val createdAt: String,
    val attachments: List<Attachment> = emptyList(),
    val visionDraft: JsonObject? = null,
    val editedAt: String? = null,
    val ask: MessageAsk? = null,
    // Raw card JSON; parsed via [chatCards].
    val cards: JsonElement? = null,
    val regenerated: Boolean = false,
    // Raw embed JSON; parsed via [gif].
    val embed: JsonElement? = null,
    // Raw reply JSON; parsed via [quote].
    val replyTo: JsonElement? = null,
    // Raw subthread card JSON; parsed via [subthreadCard].
    val subthread: JsonElement? = null,
) {
    /** [replyTo] parsed into a [MessageQuote]. */
    val quote: MessageQuote?
        get() = MessageQuote.parse(replyTo)

    /** [subthread] parsed into a [SubthreadCard]. */
    val subthreadCard: SubthreadCard?
        get() = SubthreadCard.parse(subthread)

    /** [cards] parsed into typed [ChatCard]s. */
    val chatCards: List<ChatCard>
        get() = ChatCard.parseAll(cards)

    /** [embed] parsed into a [MessageEmbed]. */
    val gif: MessageEmbed?
        get() = MessageEmbed.parse(embed)
}
