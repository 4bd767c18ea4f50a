/*
 * Each variant names one sheet over a trip. The data objects carry nothing, while the data classes
 * carry the list, the place, or an optional day string that the sheet opens with.
 */
package com.zalvazo.screens

import com.zalvazo.net.TripList
import com.zalvazo.net.TripPlace

// The sheets that can be opened over a trip.
sealed interface TripSheet {
    data object Edit : TripSheet
    data object AttachList : TripSheet
    data class List(val list: TripList) : TripSheet
    data class AddItem(val day: String? = null) : TripSheet
    data class AddStop(val day: String? = null) : TripSheet
    data class Amenities(val place: TripPlace) : TripSheet
    data object Plan : TripSheet
    data object AddStay : TripSheet
    data object AddPet : TripSheet
    data object AddPerson : TripSheet
}
