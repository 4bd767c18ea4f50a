package com.zalvazo.screens

import com.zalvazo.net.Member

/**
 * The Add-participant sheet's load phase. The picker is populated from the household roster, so
 * it models the load outcomes plus the in-flight submit.
 */
internal sealed interface AddParticipantPhase {
    /**
     * Each phase fixes a constant lowercase tag. Populated and Error also carry data, so equal
     * tags do not mean equal phases.
     */
    val name: String

    /** Fetching the household roster. */
    data object Loading : AddParticipantPhase {
        override val name = "loading"
    }

    /** The roster loaded. */
    data class Populated(val roster: List<Member>) : AddParticipantPhase {
        override val name = "populated"
    }

    /** The roster fetch failed. */
    data class Error(val message: String) : AddParticipantPhase {
        override val name = "error"
    }

    /** Adding the participant to the trip. */
    data object Submitting : AddParticipantPhase {
        override val name = "submitting"
    }
}
