package com.zalvazo.screens

import com.zalvazo.net.PersonFact

/** Every state the person memory screen can be in. */
sealed interface PersonMemoryState {
    val name: String
    /**
     * Loading and Empty show no facts, so a change started from either of them saves with an empty
     * list.
     */
    val facts: List<PersonFact>
        get() = emptyList()

    data object Loading : PersonMemoryState {
        override val name = "loading"
    }

    data class Populated(override val facts: List<PersonFact>) : PersonMemoryState {
        override val name = "populated"
    }

    /** A change is in flight. The list stays put — nothing vanishes while we wait. */
    data class Saving(override val facts: List<PersonFact>) : PersonMemoryState {
        override val name = "saving"
    }

    data object Empty : PersonMemoryState {
        override val name = "empty"
    }

    /**
     * Keeps the list shown before a failed write. A failed load has no list to keep.
     */
    data class Error(val message: String, override val facts: List<PersonFact> = emptyList()) : PersonMemoryState {
        override val name = "error"
    }
}
