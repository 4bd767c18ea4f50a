package com.zalvazo.net

import android.content.Context
import android.content.SharedPreferences

/**
 * [ActiveHouseholdStore] backed by a SharedPreferences file.
 */
class PreferencesActiveHouseholdStore(context: Context) : ActiveHouseholdStore {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override fun remembered(): String? = prefs.getString(KEY, null)

    override fun remember(householdId: String?) {
        // The check below runs before apply(), so remembered() still returns the previous
        // household; remembering the same id again keeps its assistant name.
        val editor = prefs.edit().putString(KEY, householdId)
        // The stored assistant name belongs to the previously remembered household, so it is
        // dropped when a different household is remembered.
        if (householdId != remembered()) editor.remove(ASSISTANT_KEY)
        editor.apply()
    }

    override fun forget() {
        // The assistant name belongs to the remembered household, so it is cleared along with it.
        prefs.edit().remove(KEY).remove(ASSISTANT_KEY).apply()
    }

    override fun rememberedAssistantName(): String? = prefs.getString(ASSISTANT_KEY, null)

    override fun rememberAssistantName(householdId: String, name: String?) {
        // Only the name of the household that is currently remembered is stored.
        if (householdId != remembered()) return
        prefs.edit().putString(ASSISTANT_KEY, name).apply()
    }

    companion object {
        private const val FILE = "com.zalvazo.household"
        private const val KEY = "activeHousehold"
        private const val ASSISTANT_KEY = "activeHouseholdAssistantName"
    }
}
