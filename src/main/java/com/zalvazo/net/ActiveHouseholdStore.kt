package com.zalvazo.net

/** A place to remember which household the user was last in, so the default context
 * survives a relaunch - see [activeHousehold].
 */
interface ActiveHouseholdStore {
    /**
     * A stale id is harmless: activeHousehold skips ids that are closed or absent.
     */
    fun remembered(): String?

    fun remember(householdId: String?)

    fun forget()

    /**
     * Remembers the name of the household's assistant locally, for display only.
     */
    fun rememberAssistantName(
        householdId: String,
        name: String?,
    )

    fun rememberedAssistantName(): String?
}
