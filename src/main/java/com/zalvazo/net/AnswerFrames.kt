package com.zalvazo.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// MARK: - Frame decoding
//
// Deliberately tolerant: unknown event names and loose shapes degrade to [AnswerEvent.Ignored]
// rather than throwing.

object AnswerFrames {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Never throws. Data that is not a JSON object leaves `obj` null, and each branch then
     * degrades.
     */
    fun decode(frame: SseEvent): AnswerEvent {
        val obj = frame.obj()
        // A frame without an event name gets its intent inferred from the JSON.
        val what = frame.event?.lowercase() ?: frame.infer()

        // The name sets are disjoint, so branch order does not matter. Inference only yields tool,
        // message, token or ping names.
        return when (what) {
            in toolNames -> obj?.tool()?.let { AnswerEvent.Tool(it) } ?: AnswerEvent.Ignored
            in tokenNames -> frame.token()?.let { AnswerEvent.Token(it) } ?: AnswerEvent.Ignored
            in structureNames -> obj?.structure() ?: AnswerEvent.Ignored
            in noticeNames -> AnswerEvent.Notice(obj?.str("reason", "state", "status"))
            in finishedNames -> AnswerEvent.Finished(obj?.str("id", "message_id", "messageId"), obj?.int("seq"))
            in failedNames -> AnswerEvent.Failed(obj?.str("detail", "message", "error"))
            in ignoredNames -> AnswerEvent.Ignored
            else -> AnswerEvent.Ignored
        }
    }

    // Only runs for nameless frames: a tool key means a tool step, an id means the final
    // message, a text field means a token, anything else is a ping.
    private fun SseEvent.infer(): String {
        // Non-JSON, non-empty data counts as a raw token, and `token()` then returns it unchanged.
        val body = obj() ?: return if (data.isNotEmpty()) "token" else "ping"
        // This is checked before the id, so a tool frame that also carries an id stays a tool
        // step.
        if (body.keys.any { it in toolNames || it == "tool_name" }) return "tool"
        if (body.str("id", "message_id", "messageId") != null) return "message"
        if (body.str("text", "token", "delta", "content", "chunk") != null) return "token"
        return "ping"
    }

    private fun JsonObject.tool(): AnswerStep? {
        val name = str("tool", "tool_name", "toolName", "name") ?: return null
        val copy = str("label", "summary", "title", "text", "description") ?: ""
        val result = this["result"] as? JsonObject
        // A consent purpose is read from the structured `result` only, never from the copy, and
        // only for the tools that may ask for the current location once they are done.
        var askedFor: String? = null
        if (name in askingTools && isDone() &&
            result != null &&
            result.str("status") == "location_required" &&
            result.str("action") == "share_current_location"
        ) {
            // A purpose outside `ChatApi.locationPurposes` leaves `askedFor` null.
            result.str("purpose")?.let { if (it in ChatApi.locationPurposes) askedFor = it }
        }
        return AnswerStep(tool = name, label = copy, done = isDone(), locationPurpose = askedFor)
    }

    private fun JsonObject.isDone(): Boolean {
        val done = this["done"] as? JsonPrimitive
        // A non-string `done` decides outright: `1` or `null` give false, and status words are not
        // consulted. A string "true" falls through to the status words.
        if (done != null && !done.isString) return done.content == "true"
        val word = str("status", "state", "phase")?.lowercase()
        return word != null && word in doneWords
    }

    // The rows arrive as a `rows`, `items` or `entries` list of plain strings or objects.
    private fun JsonObject.structure(): AnswerEvent.Structure? {
        // The first key present wins. A `rows` that is not an array returns null without trying
        // `items`.
        val list = this["rows"] ?: this["items"] ?: this["entries"]
        val array = list as? JsonArray ?: return null
        val rows = array.mapNotNull { item ->
            when (item) {
                is JsonPrimitive -> {
                    // Blank strings and non-string primitives such as numbers are dropped.
                    if (item.isString && item.content.isNotBlank()) StructureRow(item.content, null) else null
                }
                is JsonObject -> {
                    val text = item.str("text", "title", "label", "name")
                    if (text.isNullOrBlank()) null else StructureRow(text, item.str("sub", "detail", "note", "help"))
                }
                else -> null
            }
        }
        // A list with no usable rows makes the whole frame Ignored.
        if (rows.isEmpty()) return null
        return AnswerEvent.Structure(str("title", "label"), rows)
    }

    private fun SseEvent.token(): String? {
        val body = obj() ?: return data.ifEmpty { null }
        return body.str("text", "token", "delta", "content", "chunk")
    }

    private fun SseEvent.obj(): JsonObject? =
        try {
            // Arrays and primitives are treated like parse failures.
            json.parseToJsonElement(data) as? JsonObject
        } catch (e: Exception) {
            null
        }

    private fun JsonObject.str(vararg keys: String): String? {
        for (key in keys) {
            val v = this[key]
            // Non-string values are skipped: {"text": 5, "token": "a"} yields "a".
            if (v is JsonPrimitive && v.isString) return v.content
        }
        return null
    }

    private fun JsonObject.int(vararg keys: String): Int? {
        for (key in keys) {
            // Quoted numbers count: "7" gives 7, but "7.0" gives null.
            val v = (this[key] as? JsonPrimitive)?.content?.toIntOrNull()
            if (v != null) return v
        }
        return null
    }

    /**
     * Event names are lowercased before lookup, so these sets must stay lowercase.
     */
    private val toolNames = setOf("tool", "tool_call", "tool_use", "step")
    private val tokenNames = setOf("token", "delta", "text", "answer", "content")
    private val structureNames = setOf("structure", "card", "shape", "proposal")
    private val noticeNames = setOf("notice", "responding", "working", "status")
    private val finishedNames = setOf("message", "done", "end", "final", "complete")
    private val failedNames = setOf("error", "failed")
    private val ignoredNames = setOf("ping", "heartbeat", "keepalive", "open")

    private val doneWords = setOf("done", "ok", "finished", "complete", "completed", "success", "end")

    // The only tools whose result may ask for the current location.
    private val askingTools = setOf("request_current_location", "plan_grocery_run")
}
