/*
 * Unwraps the person held by a Removal.Person and passes it to removeParticipant.
 */
package com.zalvazo.screens

@Suppress("LocalVariableName")
private suspend fun removeParticipantFromTrip(
    `$vm`: TripDetailViewModel,
    it: Removal.Person
) {
    `$vm`.removeParticipant(it.person)
}
