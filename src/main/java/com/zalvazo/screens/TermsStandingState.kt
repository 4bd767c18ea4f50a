package com.zalvazo.screens

import com.zalvazo.net.AcceptedVersion
import com.zalvazo.net.TermsDocument

/**
 * The state of the agreement gate. [agreed] lists the versions the server says are agreed to -
 * an empty list is a person who has never agreed to anything.
 */
sealed interface TermsStandingState {
    /**
     * Empty by default, so only Outstanding and Accepting carry documents; the other states never
     * report any.
     */
    val outstanding: List<TermsDocument> get() = emptyList()

    /**
     * Loading and Error keep this empty default, which reads the same as having agreed to nothing.
     */
    val agreed: List<AcceptedVersion> get() = emptyList()

    /** A short fixed name for the state. */
    val name: String

    /**
     * The operator's note for this gate. Null when there is none.
     */
    val notice: String? get() = null

    /** Reading the agreements; there is still nothing to hand over. */
    data object Loading : TermsStandingState {
        override val name: String get() = "loading"
    }

    /**
     * The person has agreed to everything the operator currently asks for.
     */
    data class UpToDate(override val agreed: List<AcceptedVersion>) : TermsStandingState {
        override val name: String get() = "upToDate"
    }

    /**
     * There are drafted versions to read and agree to.
     * [outstanding] is the exact list [TermsApi.accept] signs - render it, do not recompute it.
     */
    data class Outstanding(
        override val notice: String?,
        override val outstanding: List<TermsDocument>,
        override val agreed: List<AcceptedVersion>,
    ) : TermsStandingState {
        override val name: String get() = "outstanding"
    }

    /**
     * Writing the agreement.
     */
    data class Accepting(
        override val notice: String?,
        override val outstanding: List<TermsDocument>,
        override val agreed: List<AcceptedVersion>,
    ) : TermsStandingState {
        /**
         * Carries the same fields as Outstanding so the documents stay on screen while the write
         * runs; a failed write puts the earlier Outstanding back.
         */
        override val name: String get() = "accepting"
    }

    /**
     * The agreement was written and the re-read standing confirmed nothing is outstanding.
     */
    data class Accepted(override val agreed: List<AcceptedVersion>) : TermsStandingState {
        override val name: String get() = "accepted"
    }

    /**
     * The standing could not be read.
     *
     * [message] is meant to be shown to the reader.
     */
    data class Error(val message: String) : TermsStandingState {
        override val name: String get() = "error"
    }
}
