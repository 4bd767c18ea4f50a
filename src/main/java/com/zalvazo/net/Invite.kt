package com.zalvazo.net

import com.zalvazo.screens.AggregateViewModel
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding; id, role and expiresAt are required.
 */
@Serializable
data class Invite(
    val id: String,
    val role: String,
    val groupIds: List<String> = emptyList(),
    val forAMinor: Boolean = false,
    val expiresAt: String,
    val createdAt: String = "",
    val consumedAt: String? = null,
    val consumedBy: String? = null,
    val revokedAt: String? = null,
) {
    /** Consumed wins over revoked; an expiresAt at or before now reads as EXPIRED, an unparsable one as OPEN. */
    fun state(now: Instant): State = when {
        // A used invite stays USED even once expiresAt has passed.
        consumedAt != null -> State.USED
        revokedAt != null -> State.REVOKED
        (AggregateViewModel.parseInstant(expiresAt)?.isAfter(now) == false) -> State.EXPIRED
        else -> State.OPEN
    }

    enum class State { OPEN, USED, EXPIRED, REVOKED }
}
