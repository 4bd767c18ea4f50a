package com.zalvazo.photos

import android.content.Context
import android.content.SharedPreferences

/**
 * What the bearer chose to back up, remembered on this device.
 *
 * Albums live on the phone; these are only its ids.
 */
class AlbumChoiceStore(
    context: Context,
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The chosen album ids, or null when the bearer has made no choice.
     *
     * An empty set is a stored choice and is returned as such, not as null.
     */
    fun chosenAlbumIds(): Set<String>? =
        if (prefs.contains(KEY)) prefs.getStringSet(KEY, emptySet()) else null

    /** Remember `albumIds` as the bearer's choice. */
    fun remember(albumIds: Set<String>) {
        // apply() updates the in-memory prefs at once and writes to disk in the background, so
        // chosenAlbumIds() sees the new choice straight away.
        prefs.edit().putStringSet(KEY, albumIds).apply()
    }

    companion object {
        const val PREFS = "com.zalvazo.photoAlbums"
        const val KEY = "chosen"
    }
}
