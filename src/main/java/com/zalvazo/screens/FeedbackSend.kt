/*
 * Models a feedback submission's progress as composing, sending, sent or failed; each state
 * exposes a lowercase name, and only a failure carries a message.
 */
package com.zalvazo.screens

internal sealed interface FeedbackSend {
    val name: String

    data object Composing : FeedbackSend {
        override val name: String get() = "composing"
    }

    data object Sending : FeedbackSend {
        override val name: String get() = "sending"
    }

    data object Sent : FeedbackSend {
        override val name: String get() = "sent"
    }

    data class Failed(val message: String) : FeedbackSend {
        override val name: String get() = "failed"
    }
}
