package com.zalvazo.stubs

import okhttp3.mockwebserver.MockResponse

/**
 * The backend stand-in's answer stream (`ChatApi.stream`): server-sent events over a chunked
 * `text/event-stream` response. There is no language model here: the answer is a plain stand-in
 * computed from the question, streamed word by word as `token` events between the assistant's
 * `bobby_wakes` and `bobby_parks`, and stored in the thread as the assistant's message, which the
 * household's sockets hear about.
 */
fun Backend.answerRoutes() {
    route("POST", "/households/{h}/threads/{t}/stream") { stream() }
    route("GET", "/households/{h}/threads/{t}/stream") { stream() }
}

/**
 * Answers the message the body names, or else the thread's last message when it is a person's
 * question nobody answered yet. An answered question is answered again only on `retry`.
 */
private fun Call.stream(): MockResponse {
    val household = household()
    val threadId = param("t")
    val log = household.messages[threadId].orEmpty()
    val named = stringOrNull("message_id")
    val question = if (named != null) {
        log.firstOrNull { it.string("id") == named } ?: fail(404, "no such message")
    } else {
        log.lastOrNull()?.takeIf { it.string("author") == "person" }
    }
    val events = StringBuilder()
    if (question != null) {
        val answered = log.firstOrNull { it.int("seq") > question.int("seq") && it.string("author") == "assistant" }
        val answer = if (answered != null && body["retry"]?.toString() != "true") {
            answered
        } else {
            backend.answerQuestion(household, threadId, question, body)
        }
        events.event("bobby_wakes", obj())
        events.event("responding", obj("status" to "responding"))
        answer.string("body").orEmpty().split(" ").forEachIndexed { i, word ->
            events.event("token", obj("text" to if (i == 0) word else " $word"))
        }
        events.event("message", obj("id" to answer.string("id"), "seq" to answer.int("seq")))
        events.event("bobby_parks", obj())
    }
    return MockResponse()
        .setHeader("Content-Type", "text/event-stream")
        .setHeader("Cache-Control", "no-cache")
        .setChunkedBody(events.toString(), 64)
}

private fun StringBuilder.event(name: String, data: Any) {
    append("event: ").append(name).append('\n').append("data: ").append(data).append("\n\n")
}

/** The stand-in answer: the question's first words, said back. */
fun answerTo(question: String): String {
    val words = question.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return "There was no question to answer."
    val summary = words.take(12).joinToString(" ") + if (words.size > 12) "…" else ""
    return "You asked: \u201c$summary\u201d (${words.size} words). This test server has no assistant, so it only says your question back."
}
