package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * A [ChatThreadSummary] plus the household scope attached to it. On the wire
 * `householdId`/`household` sit alongside the summary fields in one flat object.
 *
 * [ScopedThreadSerializer] decodes that same flat object twice — once against
 * [ChatThreadSummary], once against just `{householdId, household}` — and encodes by
 * merging the two flat objects back together.
 */
@Serializable(with = ScopedThreadSerializer::class)
data class ScopedThread(
    val summary: ChatThreadSummary,
    /** the owning household id. */
    val householdId: String,
    /** the owning household's display name. */
    val household: String,
) {
    /** the thread's id, same as [ChatThreadSummary.id]. */
    val id: String get() = summary.id
}
