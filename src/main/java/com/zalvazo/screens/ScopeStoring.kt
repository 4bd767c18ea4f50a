package com.zalvazo.screens

/**
 * Which households the assistant was last scoped to.
 *
 * `null` means nothing has been stored yet, which is a different thing from an
 * empty set (an answer was stored, and it named no homes).
 */
interface ScopeStoring {
    /**
     * Checking isEmpty() alone would merge the two cases.
     */
    fun scope(): Set<String>?
    fun remember(householdIds: Set<String>?)
}
