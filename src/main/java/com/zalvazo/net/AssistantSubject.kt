/*
 * Subject is either a trip or a list, turned into its household-scoped path.
 */
package com.zalvazo.net

sealed interface AssistantSubject {
    val id: String
    /**
     * The when needs no else because the interface is sealed; for example Trip("t1").path("h1")
     * gives /households/h1/trips/t1.
     */
    fun path(householdId: String) = when (this) {
        is Trip -> "/households/$householdId/trips/$id"
        is ListOf -> "/households/$householdId/lists/$id"
    }

    data class Trip(override val id: String) : AssistantSubject
    data class ListOf(override val id: String) : AssistantSubject
}
