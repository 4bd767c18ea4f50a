package com.zalvazo.screens

import com.zalvazo.net.ChatMessage

/**
 * The states the conversation screen can be in, each with a short name.
 */
sealed interface ConversationState {
    /**
     * Each state has its own lowercase name, separate from toString. Code that needs the short
     * name should use name, not toString.
     */
    val name: String

    /** The thread has messages to show. */
    data class Populated(val messages: List<ChatMessage>) : ConversationState {
        override val name = "populated"
    }

    /** The thread is loading. */
    data object Loading : ConversationState {
        override val name = "loading"
        /**
         * This is the same text a data object generates anyway: the bare object name, with no
         * package or hash.
         */
        override fun toString() = "Loading"
    }

    /** Loading failed; carries the message to show. */
    data class Error(val message: String) : ConversationState {
        override val name = "error"
    }

    /** The thread is empty. */
    data object Empty : ConversationState {
        override val name = "empty"
        override fun toString() = "Empty"
    }

    /** The conversation cannot be shown. */
    data object Unavailable : ConversationState {
        override val name = "unavailable"
        override fun toString() = "Unavailable"
    }

    /** There is no conversation. */
    data object Absent : ConversationState {
        override val name = "absent"
        override fun toString() = "Absent"
    }
}
