/*
 * Each kind of trip object gets its own variant wrapping that object, so one value can name
 * whichever thing is being removed.
 */
package com.zalvazo.screens

import com.zalvazo.net.ItineraryItem
import com.zalvazo.net.TripList
import com.zalvazo.net.TripParticipant
import com.zalvazo.net.TripPet
import com.zalvazo.net.TripStay
import com.zalvazo.net.TripStop

/**
 * Because the interface is sealed, a when over Removal is exhaustive once it covers these six
 * variants.
 */
internal sealed interface Removal {
    data class Item(val item: ItineraryItem) : Removal

    data class Stop(val stop: TripStop) : Removal

    data class Stay(val stay: TripStay) : Removal

    data class Pet(val pet: TripPet) : Removal

    data class Person(val person: TripParticipant) : Removal

    data class Detach(val list: TripList) : Removal
}
