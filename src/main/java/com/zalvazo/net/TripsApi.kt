/*
 * Maps the household trip, itinerary, stop, stay, pet, amenity and list endpoints onto suspend
 * functions, each making exactly one call to client.fetchBody. A write call first encodes its
 * request type with client.json. Every call then decodes the reply text with the serializer for
 * its return type and turns a SerializationException into an ApiError that carries the reply's
 * status. The class keeps no state beyond the shared client, so its calls need no set order. The
 * companion holds the accepted value lists and two error classifiers for callers.
 */
package com.zalvazo.net

import kotlinx.serialization.SerializationException

/**
 * Trip planning. Endpoint paths are relative to `/households/{id}/`.
 *
 * ## Failure modes
 * - non-2xx → [ApiError] (status + server message).
 * - A response body that doesn't parse → [ApiError] with the response status
 *   and "Something went wrong. Try again."
 * - Removals are POSTs to a `/remove` sub-path.
 * - Every call that sends a body uses [RequestTimeout.STANDARD]; the others use
 *   the client's default timeout.
 */
class TripsApi(val client: ApiClient) {

    /** Every trip in the household. */
    suspend fun trips(householdId: String): TripPage {
        // The reply is destructured in order as body text, then status code; the status is kept
        // only so that a decode failure can report it.
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips", Method.GET, null, true, null, emptyMap(),
        )
        // The try is an expression, so the decoded value is the return value and the catch branch
        // can leave only by throwing.
        return try {
            client.json.decodeFromString(TripPage.serializer(), text)
        } catch (e: SerializationException) {
            // A reply that fails to decode is reported even on a success status: a 200 reply with
            // malformed JSON becomes ApiError(200, ...), so isRefused gives false for it. The
            // caught exception is not attached, so callers see only the status and the fixed
            // message.
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Plan a new trip from a [NewTrip]; returns the created [Trip]. */
    suspend fun plan(householdId: String, trip: NewTrip): Trip {
        // The NewTrip is turned into JSON with the same client.json that later decodes the reply,
        // so both directions follow one configuration.
        val body = client.json.encodeToString(NewTrip.serializer(), trip)
        // Same collection path as trips; only the method and the presence of a body differ between
        // listing and planning.
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips", Method.POST, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(Trip.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** One trip in full. */
    suspend fun trip(householdId: String, tripId: String): TripDetail {
        // The trip id is inserted into the path as given, with no escaping here, so it must
        // already be a valid single path segment.
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId", Method.GET, null, true, null, emptyMap(),
        )
        return try {
            // The reply decodes as TripDetail, a different type from the Trip that plan, update
            // and setNotes return.
            client.json.decodeFromString(TripDetail.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Apply a [TripChanges]; returns the updated [Trip]. */
    suspend fun update(householdId: String, tripId: String, changes: TripChanges): Trip {
        // The PATCH body is exactly what TripChanges serializes to under client.json's settings,
        // so which fields reach the server depends on that type and that configuration.
        val body = client.json.encodeToString(TripChanges.serializer(), changes)
        // This is the same PATCH path that setNotes uses below; both decode a Trip from the reply.
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId", Method.PATCH, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(Trip.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Remove the whole trip. */
    suspend fun remove(householdId: String, tripId: String): Removed {
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/remove", Method.POST, null, true, null, emptyMap(),
        )
        return try {
            // Every remove call here decodes the same Removed type, so one handler on the caller's
            // side can serve all of them.
            client.json.decodeFromString(Removed.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    // -- Itinerary ---------------------------------------------------------

    /** Add an itinerary item. Returns the item to append. */
    @Throws(ApiError::class)
    suspend fun addItem(householdId: String, tripId: String, item: NewItineraryItem): ItineraryItem {
        // The item is encoded whole; nothing here checks it against ITEM_KINDS, so any restriction
        // on kinds is left to the caller and the server.
        val body = client.json.encodeToString(NewItineraryItem.serializer(), item)
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/items", Method.POST, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            // The decoded item is only returned; this class keeps no list to append it to.
            client.json.decodeFromString(ItineraryItem.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Remove an itinerary item from the trip. */
    suspend fun removeItem(householdId: String, tripId: String, itemId: String): Removed {
        // The item is addressed under its trip, so removing it needs both tripId and itemId.
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/items/$itemId/remove", Method.POST, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(Removed.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    // -- Attendance --------------------------------------------------------

    /** Add a member to the trip (PUT). */
    @Throws(ApiError::class)
    suspend fun addParticipant(householdId: String, tripId: String, who: String): ParticipantAdded {
        // who is wrapped in a ParticipantAdd before encoding, so the body has that type's JSON
        // shape rather than being a bare string.
        val body = client.json.encodeToString(ParticipantAdd.serializer(), ParticipantAdd(who))
        // A PUT to the participants collection path, where items, stops and stays are added with
        // POST.
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/participants", Method.PUT, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(ParticipantAdded.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Drop a participant from the trip. */
    suspend fun removeParticipant(householdId: String, tripId: String, participantId: String): Removed {
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/participants/$participantId/remove", Method.POST, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(Removed.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    // -- Stops, stays, pets ------------------------------------------------

    /** Append a stop. */
    @Throws(ApiError::class)
    suspend fun addStop(householdId: String, tripId: String, stop: NewStop): TripStop {
        // The NewStop is encoded as the whole body; the reply is decoded as the TripStop the
        // server created.
        val body = client.json.encodeToString(NewStop.serializer(), stop)
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/stops", Method.POST, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(TripStop.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Apply a [StopChanges] to one stop. */
    suspend fun updateStop(householdId: String, tripId: String, stopId: String, changes: StopChanges): TripStop {
        // stopId is the only addition to the stop path, and the reply is decoded as the full
        // TripStop after the change.
        val body = client.json.encodeToString(StopChanges.serializer(), changes)
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/stops/$stopId", Method.PATCH, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(TripStop.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Remove one stop. */
    suspend fun removeStop(householdId: String, tripId: String, stopId: String): Removed {
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/stops/$stopId/remove", Method.POST, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(Removed.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** The response IS the new order; read it, don't compute it. */
    suspend fun orderStops(householdId: String, tripId: String, order: StopOrder): StopPage {
        // The StopOrder is sent whole under PUT, and the reply is decoded as a StopPage, a
        // different type from the single TripStop that the other stop calls return.
        val body = client.json.encodeToString(StopOrder.serializer(), order)
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/stops/order", Method.PUT, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(StopPage.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Add a stay to the trip. */
    @Throws(ApiError::class)
    suspend fun addStay(householdId: String, tripId: String, stay: NewStay): TripStay {
        // The NewStay is encoded whole and POSTed to the trip's stays collection; the reply is
        // decoded as the created TripStay.
        val body = client.json.encodeToString(NewStay.serializer(), stay)
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/stays", Method.POST, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(TripStay.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Remove a stay from the trip. */
    suspend fun removeStay(householdId: String, tripId: String, stayId: String): Removed {
        // The stay is addressed under its trip, so both tripId and stayId are needed.
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/stays/$stayId/remove", Method.POST, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(Removed.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Replace a place's amenity set wholesale (values from [AMENITIES]);
     * read the result, don't assume it.
     */
    @Throws(ApiError::class)
    suspend fun setAmenities(householdId: String, placeId: String, amenities: List<String>): PlaceAmenities {
        // The list is wrapped in AmenitiesPut and sent unfiltered: nothing here checks the entries
        // against AMENITIES, and an empty list is encoded and sent like any other.
        val body = client.json.encodeToString(AmenitiesPut.serializer(), AmenitiesPut(amenities))
        // Unlike every other path here, this one sits under /places/{placeId} rather than under a
        // trip, so it takes no tripId.
        val (text, status) = client.fetchBody(
            "/households/$householdId/places/$placeId/amenities", Method.PUT, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(PlaceAmenities.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** The household's pets. */
    @Throws(ApiError::class)
    suspend fun pets(householdId: String): PetPage {
        // A household-level GET with no trip in the path; the reply decodes as a PetPage.
        val (text, status) = client.fetchBody(
            "/households/$householdId/pets", Method.GET, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(PetPage.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Create a household pet. */
    suspend fun addPet(householdId: String, pet: NewPet): TripPet {
        // Posts to the same household-level path that pets reads from, and decodes the reply as
        // the TripPet type that addTripPet also returns.
        val body = client.json.encodeToString(NewPet.serializer(), pet)
        val (text, status) = client.fetchBody(
            "/households/$householdId/pets", Method.POST, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(TripPet.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Add a pet to a trip (PUT). */
    suspend fun addTripPet(householdId: String, tripId: String, petId: String): TripPet {
        // The pet is named only by petId in the path and no body is sent; the reply decodes as the
        // same TripPet type that addPet returns.
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/pets/$petId", Method.PUT, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(TripPet.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * Removes a pet from one trip through the trip-scoped /remove path; the household-level pets
     * path used by pets and addPet is not part of this request.
     */
    suspend fun removeTripPet(householdId: String, tripId: String, petId: String): Removed {
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/pets/$petId/remove", Method.POST, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(Removed.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    // -- Contents ----------------------------------------------------------

    /** Save (overwrite, not append) the free-text notes. */
    suspend fun setNotes(householdId: String, tripId: String, notes: String?): Trip {
        // The nullable notes are passed into TripNotesPatch unchanged, so how a null is written
        // out depends on that type and on client.json.
        val body = client.json.encodeToString(TripNotesPatch.serializer(), TripNotesPatch(notes))
        // Same PATCH path and reply type as update; the two calls differ only in the request type
        // they serialize.
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId", Method.PATCH, body, true, null, emptyMap(), RequestTimeout.STANDARD,
        )
        return try {
            client.json.decodeFromString(Trip.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Attach an existing list to the trip by reference. */
    suspend fun attachList(householdId: String, tripId: String, listId: String): TripList {
        // The list is named only by listId in the path and no body is sent; the reply decodes as a
        // TripList.
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/lists/$listId", Method.PUT, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(TripList.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /** Detach a list from the trip. */
    suspend fun detachList(householdId: String, tripId: String, listId: String): Removed {
        // Detaching uses the list's /remove sub-path under the trip and decodes the shared Removed
        // type.
        val (text, status) = client.fetchBody(
            "/households/$householdId/trips/$tripId/lists/$listId/remove", Method.POST, null, true, null, emptyMap(),
        )
        return try {
            client.json.decodeFromString(Removed.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError(status, "Something went wrong. Try again.")
        }
    }

    /**
     * The constants are plain client-side values: no method in this class checks input against
     * AMENITIES or ITEM_KINDS, and CAPABILITY is not read here. isTripsRouteMissing defers wholly
     * to ChatApi.routeIsMissing. isRefused matches only an ApiError whose status is 403, so a 401
     * ApiError or any other Throwable gives false.
     */
    companion object {
        /** The capability name for trip planning. */
        const val CAPABILITY = "outings.manage"

        /** The place amenity vocabulary. */
        val AMENITIES = listOf(
            "pets", "cot", "high_chair", "step_free", "parking", "kitchen",
        )

        /** The itinerary's row kinds. */
        val ITEM_KINDS = listOf("travel", "stay", "meal", "booking", "note")

        /** Whether [error] means the server doesn't have the trips routes. */
        fun isTripsRouteMissing(error: Throwable) = ChatApi.routeIsMissing(error)

        /** Whether [error] is a 403 refusal. */
        fun isRefused(error: Throwable) = error is ApiError && error.status == 403
    }
}
