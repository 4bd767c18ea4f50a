package com.zalvazo.net

/** The household a request should target, chosen among the households that are not closed.
 *
 * @param households the session's households; closed ones are skipped.
 * @param rememberedId the household that was last active, used when [preferredId] does not match.
 * @param preferredId an explicitly requested household, used first when it is among the open households.
 * @return the preferred household, else the remembered one, else the first open one; null when none is open.
 */
fun activeHousehold(
    households: List<Household>,
    rememberedId: String?,
    preferredId: String? = null,
): Household? {
    val live = households.filter { it.isClosed.not() }
    // Guards live.first() below, which throws on an empty list.
    if (live.isEmpty()) return null

    // A null or closed preferredId matches nothing, so lookup falls through to rememberedId.
    return live.firstOrNull { it.id == preferredId }
        ?: live.firstOrNull { it.id == rememberedId }
        ?: live.first()
}
