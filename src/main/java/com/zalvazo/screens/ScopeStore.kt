/*
 * Keeps the assistant's last household scope in private shared preferences under one key, so a
 * missing key (read back as null) stays distinct from a stored empty set.
 */
package com.zalvazo.screens

import android.content.Context

/** What the last answer said, read from the storage that survives the process. */
class ScopeStore(context: Context) : ScopeStoring {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The contains check comes first because getStringSet alone returns the default, which would
     * hide whether anything was stored.
     */
    override fun scope(): Set<String>? =
        if (prefs.contains(KEY)) prefs.getStringSet(KEY, emptySet()) else null

    override fun remember(householdIds: Set<String>?) {
        val editor = prefs.edit()
        if (householdIds == null) editor.remove(KEY) else editor.putStringSet(KEY, householdIds)
        editor.apply()
    }

    companion object {
        const val PREFS = "com.zalvazo.bobbyScope"
        const val KEY = "homes"
    }
}
