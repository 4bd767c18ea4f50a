package com.zalvazo.components

import com.zalvazo.net.Avatar
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Member

/**
 * A person shown as a disc: a name, plus an optional household and face.
 */
data class DiscPerson(
    val name: String,
    val household: String? = null,
    val avatar: Avatar? = null,
) {
    companion object {
        /** Looks up a person's face in the roster by their ID. */
        fun face(
            personId: String?,
            roster: List<Member>,
        ): Avatar? {
            // A null ID returns null without scanning the roster.
            personId ?: return null
            // The first roster entry with a matching ID wins, and later duplicates are ignored.
            return roster.find { it.personId == personId }?.avatar
        }

        /**
         * Derives a thread's members as discs. Names fall back to the roster
         * when the thread has none, and faces come from the roster.
         */
        fun people(
            thread: ChatThreadSummary,
            roster: List<Member>,
            household: String?,
        ): List<DiscPerson> =
            (thread.members ?: emptyList()).mapNotNull { member ->
                val mine = roster.find { it.personId != null && it.personId == member.personId }
                // Blank or whitespace names fall back to the roster name. For example, "  " with
                // roster "Ana " gives "Ana". A null member ID never matches, even against null-ID
                // roster entries.
                val raw = member.name?.trim().orEmpty().ifEmpty { mine?.name?.trim().orEmpty() }
                // Members that resolve to no name are dropped.
                if (raw.isNotEmpty()) DiscPerson(name = raw, household = household, avatar = mine?.avatar)
                else null
            }
    }
}
