package com.zalvazo.screens

// Applies the removal a dialog on the trip detail chose, through the model.

suspend fun TripDetailViewModel.removeTripStay(up: Removal.Stay) = removeStay(up.stay)

/**
 * Each extension unwraps one Removal variant and hands its payload to the model.
 */
suspend fun TripDetailViewModel.leaveTripPet(up: Removal.Pet) = leavePet(up.pet)

suspend fun TripDetailViewModel.detachTripList(up: Removal.Detach) = detach(up.list)
