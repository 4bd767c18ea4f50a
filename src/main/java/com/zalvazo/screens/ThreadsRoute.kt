/*
 * Defines a closed set of destinations as a sealed hierarchy, so a when over ThreadsRoute can be
 * exhaustive; all four Open cases carry household, thread and an optional parent, so code can read
 * those without checking which case it holds.
 */
package com.zalvazo.screens

import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household

sealed interface ThreadsRoute {

    /**
     * These carry no data, so one shared instance stands for each case.
     */
    data object Root : ThreadsRoute

    data object NewThread : ThreadsRoute

    data class Home(val household: Household) : ThreadsRoute

    sealed interface Open : ThreadsRoute {
        val household: Household
        val thread: ChatThreadSummary
        val parent: ChatThreadSummary?
    }

    /**
     * Equality compares all three fields, so the same thread with a different parent is a
     * different route.
     */
    data class Conversation(
        override val household: Household,
        override val thread: ChatThreadSummary,
        override val parent: ChatThreadSummary? = null,
    ) : Open

    data class Access(
        override val household: Household,
        override val thread: ChatThreadSummary,
        override val parent: ChatThreadSummary? = null,
    ) : Open

    data class Settings(
        override val household: Household,
        override val thread: ChatThreadSummary,
        override val parent: ChatThreadSummary? = null,
    ) : Open

    data class WhoMayAsk(
        override val household: Household,
        override val thread: ChatThreadSummary,
        override val parent: ChatThreadSummary? = null,
    ) : Open
}
