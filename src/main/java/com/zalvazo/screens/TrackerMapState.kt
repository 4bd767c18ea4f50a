package com.zalvazo.screens

/* Which face the map is on, and whether the live one is proven yet.

   Three rules:

   - A live map that loaded once is a map that works.
   - One that failed or timed out before its first load falls back to the
     picture, for good.
   - A failure after a load keeps the live map up. */
data class TrackerMapState(
    val source: TrackerMapSource = TrackerMapSource.LIVE,
    val loaded: Boolean = false,
) {
    /**
     * Order matters. The picture check comes first, so a late LOADED cannot bring the live map
     * back.
     */
    fun after(event: TrackerMapEvent): TrackerMapState = when {
        /* The live map has had its say this run. */
        source == TrackerMapSource.PICTURE -> this

        // This is checked before the unloaded branch, so the first load marks the map proven
        // instead of dropping it.
        event == TrackerMapEvent.LOADED -> copy(loaded = true)

        /* It never worked, so fall back to the picture. */
        !loaded -> copy(source = TrackerMapSource.PICTURE)

        /* It worked, and then it didn't. Stay live. */
        else -> this
    }
}
