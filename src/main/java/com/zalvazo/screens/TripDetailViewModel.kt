package com.zalvazo.screens

import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdList
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ItineraryItem
import com.zalvazo.net.ListsApi
import com.zalvazo.net.Member
import com.zalvazo.net.NewList
import com.zalvazo.net.NewPet
import com.zalvazo.net.ParticipantAdded
import com.zalvazo.net.StopChanges
import com.zalvazo.net.StopOrder
import com.zalvazo.net.TripDetail
import com.zalvazo.net.TripList
import com.zalvazo.net.TripParticipant
import com.zalvazo.net.TripPet
import com.zalvazo.net.TripPlace
import com.zalvazo.net.TripStay
import com.zalvazo.net.TripStop
import com.zalvazo.net.TripsApi
import com.zalvazo.net.householdErrorMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ViewModel for the trip detail screen. Reads one trip and writes its stops,
 * stays, pets, lists, itinerary items and participants.
 */
class TripDetailViewModel(
    val household: Household,
    val tripId: String,
    private val api: TripsApi,
    private val households: HouseholdsApi,
    val assistant: String?,
) {

    private val _state = MutableStateFlow<TripDetailState>(TripDetailState.Loading)
    val state: StateFlow<TripDetailState> = _state.asStateFlow()

    private val _itemPhase = MutableStateFlow<ItemComposePhase>(ItemComposePhase.Idle)
    val itemPhase: StateFlow<ItemComposePhase> = _itemPhase.asStateFlow()

    // The roster an "add who's going" picker chooses from.
    private val _participantPhase =
        MutableStateFlow<AddParticipantPhase>(AddParticipantPhase.Loading)
    internal val participantPhase: StateFlow<AddParticipantPhase> = _participantPhase.asStateFlow()

    private val _isWorking = MutableStateFlow(false)
    val isWorking: StateFlow<Boolean> = _isWorking.asStateFlow()

    private val _writeError = MutableStateFlow<String?>(null)
    val writeError: StateFlow<String?> = _writeError.asStateFlow()

    // The summary after an add-who-is-going write, so the UI can say what landed.
    private val _lastAdded = MutableStateFlow<ParticipantAdded?>(null)
    val lastAdded: StateFlow<ParticipantAdded?> = _lastAdded.asStateFlow()

    private val _roster = MutableStateFlow<List<Member>>(emptyList())
    val roster: StateFlow<List<Member>> = _roster.asStateFlow()

    private val _stopPhase = MutableStateFlow<FormPhase>(FormPhase.Idle)
    internal val stopPhase: StateFlow<FormPhase> = _stopPhase.asStateFlow()

    private val _stayPhase = MutableStateFlow<FormPhase>(FormPhase.Idle)
    internal val stayPhase: StateFlow<FormPhase> = _stayPhase.asStateFlow()

    private val _amenitiesPhase = MutableStateFlow<FormPhase>(FormPhase.Idle)
    internal val amenitiesPhase: StateFlow<FormPhase> = _amenitiesPhase.asStateFlow()

    private val _petPhase = MutableStateFlow<AddPetPhase>(AddPetPhase.Loading)
    internal val petPhase: StateFlow<AddPetPhase> = _petPhase.asStateFlow()

    private val _listPhase = MutableStateFlow<AttachListPhase>(AttachListPhase.Loading)
    val listPhase: StateFlow<AttachListPhase> = _listPhase.asStateFlow()

    private val _householdPets = MutableStateFlow<List<TripPet>>(emptyList())
    val householdPets: StateFlow<List<TripPet>> = _householdPets.asStateFlow()

    private val _householdLists = MutableStateFlow<List<HouseholdList>>(emptyList())
    val householdLists: StateFlow<List<HouseholdList>> = _householdLists.asStateFlow()

    /** True once a notes save has landed, so the field can show "saved". */
    private val _notesSaved = MutableStateFlow(false)
    val notesSaved: StateFlow<Boolean> = _notesSaved.asStateFlow()

    /** A lists client on the same connection as the trips client. */
    val lists: ListsApi
        get() = ListsApi(api.client)

    /** The loaded trip, or null while loading. */
    val detail: TripDetail?
        get() = (_state.value as? TripDetailState.Populated)?.detail

    suspend fun load() {
        _state.value = TripDetailState.Loading
        reload()
    }

    /**
     * What a failed road-trip call should read as. A server without the trip
     * routes gets its own sentence; anything else reads as a household error.
     */
    private fun roadtripFailure(e: Exception): String =
        if (TripsApi.isTripsRouteMissing(e)) {
            "The road-trip routes are not on this server. Nothing about the trip changed."
        } else {
            householdErrorMessage(e, assistant)
        }

    private suspend fun reload() {
        // No Loading is set here, so a write's refresh keeps the old trip on screen until the new
        // one replaces it. A failed refresh turns the whole screen into Error.
        _state.value = try {
            TripDetailState.Populated(api.trip(household.id, tripId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            TripDetailState.Error(householdErrorMessage(e, assistant))
        }
    }

    // ---- The road ----------------------------------------------------------------

    internal suspend fun addStop(draft: StopDraft): Boolean {
        // Clears any earlier error first. asNew reports a bad draft through the callback and
        // returns null, so the phase then holds that validation error.
        _stopPhase.value = FormPhase.Idle
        val send = draft.asNew { _stopPhase.value = it } ?: return false
        _stopPhase.value = FormPhase.Submitting
        return try {
            api.addStop(household.id, tripId, send)
            _stopPhase.value = FormPhase.Idle
            // reload catches its own failures, so a write that landed still returns true even if
            // the re-read fails.
            reload()
            true
        } catch (e: CancellationException) {
            _stopPhase.value = FormPhase.Idle; throw e
        } catch (e: Exception) {
            _stopPhase.value = FormPhase.Error(roadtripFailure(e))
            false
        }
    }

    suspend fun toggleOptional(stop: TripStop) {
        working {
            // Sends the flipped flag, taken from the stop as the caller passed it rather than from
            // a fresh read.
            api.updateStop(household.id, tripId, stop.id, StopChanges(!stop.isOptional))
            reload()
        }
    }

    suspend fun removeStop(stop: TripStop) {
        working {
            api.removeStop(household.id, tripId, stop.id)
            reload()
        }
    }

    suspend fun moveStop(stop: TripStop, offset: Int) {
        // Does nothing while the trip is not Populated or when the move runs off either end of the
        // route.
        val route = detail?.stops ?: return
        val ids = reordered(route, stop.id, offset) ?: return
        working {
            api.orderStops(household.id, tripId, StopOrder(ids))
            reload()
        }
    }

    // ---- Stays -------------------------------------------------------------------

    internal suspend fun addStay(draft: StayDraft, zone: String): Boolean {
        _stayPhase.value = FormPhase.Idle
        val send = draft.asNew(zone) { _stayPhase.value = it } ?: return false
        _stayPhase.value = FormPhase.Submitting
        return try {
            api.addStay(household.id, tripId, send)
            _stayPhase.value = FormPhase.Idle
            reload()
            true
        } catch (e: CancellationException) {
            _stayPhase.value = FormPhase.Idle; throw e
        } catch (e: Exception) {
            _stayPhase.value = FormPhase.Error(roadtripFailure(e))
            false
        }
    }

    suspend fun removeStay(stay: TripStay) {
        working {
            api.removeStay(household.id, tripId, stay.id)
            reload()
        }
    }

    // ---- "What I had to check," per place ----------------------------------------

    /** Replace one place's amenities. Returns whether the write landed. */
    suspend fun setAmenities(words: List<String>, place: TripPlace): Boolean {
        // Unlike the other forms, the phase is not reset to Idle first. A previous Error is
        // replaced directly by Submitting.
        _amenitiesPhase.value = FormPhase.Submitting
        return try {
            // Amenities are keyed by the place id and the household, not by this trip.
            api.setAmenities(household.id, place.id, words)
            _amenitiesPhase.value = FormPhase.Idle
            reload()
            true
        } catch (e: CancellationException) {
            _amenitiesPhase.value = FormPhase.Idle; throw e
        } catch (e: Exception) {
            _amenitiesPhase.value = FormPhase.Error(roadtripFailure(e))
            false
        }
    }

    // ---- Who is coming ------------------------------------------------------------

    /** The household's pets, for the picker. Cached once loaded; the coming list
     *  beside it is reloaded with the trip. */
    suspend fun preparePets() {
        // An empty cache counts as not loaded, so a household with no pets is fetched again each
        // time the picker opens.
        if (_householdPets.value.isNotEmpty()) {
            _petPhase.value = AddPetPhase.Populated(_householdPets.value)
            return
        }
        _petPhase.value = AddPetPhase.Loading
        _petPhase.value = try {
            _householdPets.value = api.pets(household.id).pets
            AddPetPhase.Populated(_householdPets.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AddPetPhase.Error(roadtripFailure(e))
        }
    }

    /** Whether [pet] is already coming, for the picker's marks. */
    fun isComing(pet: TripPet): Boolean =
        detail?.pets?.any { it.id == pet.id } == true

    /** Bring a pet the household already has. Returns whether the write landed. */
    suspend fun bringPet(pet: TripPet): Boolean = petWrite { api.addTripPet(household.id, tripId, pet.id) }

    suspend fun leavePet(pet: TripPet) {
        working {
            api.removeTripPet(household.id, tripId, pet.id)
            reload()
        }
    }

    /** A pet the household does not have yet: added to the household, then to the trip. */
    suspend fun addPet(name: String, species: String): Boolean {
        val n = name.trim()
        val s = species.trim()
        if (n.isEmpty() || s.isEmpty()) {
            _petPhase.value = AddPetPhase.Error("a pet needs a name and a kind of animal")
            return false
        }
        return petWrite {
            // The pet is added to the household, and to the cache, before the trip write. If the
            // trip write then fails, the pet stays in both.
            val made = api.addPet(household.id, NewPet(n, s))
            // Add the new pet to the cached household pets.
            _householdPets.value = _householdPets.value + made
            api.addTripPet(household.id, tripId, made.id)
        }
    }

    /**
     * The phase from before the write is kept so that a write made before the picker loaded any
     * pets (an empty cache) returns to that phase rather than to an empty Populated list.
     */
    private suspend fun petWrite(block: suspend () -> Unit): Boolean {
        val before = _petPhase.value
        _petPhase.value = AddPetPhase.Submitting
        return try {
            block()
            _petPhase.value = when {
                _householdPets.value.isEmpty() -> before
                else -> AddPetPhase.Populated(_householdPets.value)
            }
            reload()
            true
        } catch (e: CancellationException) {
            _petPhase.value = if (_householdPets.value.isEmpty()) before else AddPetPhase.Populated(_householdPets.value); throw e
        } catch (e: Exception) {
            _petPhase.value = AddPetPhase.Error(roadtripFailure(e))
            false
        }
    }

    // ---- Attaching lists ----------------------------------------------------------

    suspend fun prepareLists() {
        _listPhase.value = AttachListPhase.Loading
        _listPhase.value = try {
            // Only lists with ownedByUs are offered for attaching.
            _householdLists.value = lists.lists(household.id).filter { it.ownedByUs }
            AttachListPhase.Populated(_householdLists.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AttachListPhase.Error(roadtripFailure(e))
        }
    }

    fun isAttached(list: HouseholdList): Boolean =
        detail?.lists?.any { it.id == list.id } == true

    /** Attach a list that already exists. */
    suspend fun attach(list: HouseholdList): Boolean = listWrite {
        api.attachList(household.id, tripId, list.id)
    }

    suspend fun detach(list: TripList) {
        working {
            api.detachList(household.id, tripId, list.id)
            reload()
        }
    }

    /**
     * Make the list, then attach it, so building it and putting it on the trip is
     * one action instead of two. The two writes are separate calls, so a failure
     * between them leaves a list the trip did not take.
     */
    suspend fun createAndAttach(title: String): Boolean {
        val t = title.trim()
        if (t.isEmpty()) {
            _listPhase.value = AttachListPhase.Error("a list needs a title")
            return false
        }
        return listWrite {
            val made = lists.createList(household.id, NewList(t))
            api.attachList(household.id, tripId, made.id)
        }
    }

    private suspend fun listWrite(block: suspend () -> Unit): Boolean {
        _listPhase.value = AttachListPhase.Submitting
        return try {
            block()
            reload()
            // Re-fetching the lists both refreshes the picker and moves the phase out of
            // Submitting, to Populated or Error.
            prepareLists()
            true
        } catch (e: CancellationException) {
            _listPhase.value = AttachListPhase.Populated(_householdLists.value); throw e
        } catch (e: Exception) {
            _listPhase.value = AttachListPhase.Error(roadtripFailure(e))
            false
        }
    }

    /** Save (or clear) the working notes, then re-read so the saved text came back
     *  from the server rather than being assumed. */
    suspend fun saveNotes(text: String): Boolean {
        val t = text.trim()
        // Reset first so a "saved" from an earlier save is not shown while this one runs or after
        // it fails.
        _notesSaved.value = false
        // Blank or whitespace-only text is sent as null, which clears the notes.
        val ok = working {
            api.setNotes(household.id, tripId, t.ifEmpty { null })
            reload()
            true
        } ?: false
        _notesSaved.value = ok
        return ok
    }

    /** Remove the entire trip. */
    suspend fun removeTrip(): Boolean =
        working {
            // No reload follows because the trip no longer exists to be read.
            api.remove(household.id, tripId)
            true
        } ?: false

    internal suspend fun add(draft: ItineraryItemDraft, zone: String): Boolean {
        _itemPhase.value = ItemComposePhase.Idle
        val item = draft.asNew(zone) { _itemPhase.value = it } ?: return false
        _itemPhase.value = ItemComposePhase.Submitting
        return try {
            api.addItem(household.id, tripId, item)
            _itemPhase.value = ItemComposePhase.Idle
            reload()
            true
        } catch (e: CancellationException) {
            _itemPhase.value = ItemComposePhase.Idle; throw e
        } catch (e: Exception) {
            // Itinerary failures use the household wording, not the road-trip-route wording that
            // the stop, stay, pet and list writes use.
            _itemPhase.value = ItemComposePhase.Error(householdErrorMessage(e, assistant))
            false
        }
    }

    suspend fun removeItem(item: ItineraryItem) {
        working {
            api.removeItem(household.id, tripId, item.id)
            reload()
        }
    }

    // ---- Participants -----------------------------------------------------------

    /** Load the household roster for the picker, once. */
    suspend fun prepareParticipants() {
        // Clears the previous add summary each time the picker opens, so an old confirmation is
        // not shown again.
        _lastAdded.value = null
        if (_roster.value.isNotEmpty()) {
            _participantPhase.value = AddParticipantPhase.Populated(_roster.value)
            return
        }
        _participantPhase.value = AddParticipantPhase.Loading
        _participantPhase.value = try {
            _roster.value = households.members(household.id)
            AddParticipantPhase.Populated(_roster.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AddParticipantPhase.Error(householdErrorMessage(e, assistant))
        }
    }

    /** Whether [member] is already on this trip, matched by linked person rather
     *  than by name. */
    fun isGoing(member: Member): Boolean {
        // A member with no linked person never counts as going, even if a participant shares their
        // name.
        val pid = member.personId ?: return false
        return detail?.who?.any { it.personId == pid } == true
    }

    /**
     * Add who is going by name. The result is surfaced in [lastAdded] so the UI
     * can say whether it landed as a member or a guest. Returns true on success.
     */
    suspend fun addParticipant(name: String): Boolean {
        val n = name.trim()
        // A blank name returns false without touching the phase or lastAdded.
        if (n.isEmpty()) return false
        val before = _participantPhase.value
        _participantPhase.value = AddParticipantPhase.Submitting
        return try {
            // lastAdded is set only on success, so a failed add leaves it as the picker last
            // cleared it.
            _lastAdded.value = api.addParticipant(household.id, tripId, n)
            // Return to the roster list we were picking from, or to the earlier
            // phase if the roster never loaded.
            _participantPhase.value = if (_roster.value.isEmpty()) before
                else AddParticipantPhase.Populated(_roster.value)
            reload()
            true
        } catch (e: CancellationException) {
            _participantPhase.value = if (_roster.value.isNotEmpty()) AddParticipantPhase.Populated(_roster.value) else before
            throw e
        } catch (e: Exception) {
            _participantPhase.value = AddParticipantPhase.Error(householdErrorMessage(e, assistant))
            false
        }
    }

    suspend fun removeParticipant(participant: TripParticipant) {
        working {
            api.removeParticipant(household.id, tripId, participant.id)
            reload()
        }
    }

    /** Runs a write under the shared working flag; a failure lands in [writeError]
     *  and yields null. */
    private suspend fun <T> working(block: suspend () -> T): T? {
        // A fresh write starts with no error, so a message from an earlier write does not linger.
        _writeError.value = null
        _isWorking.value = true
        // The finally clears the flag on success, failure and cancellation alike.
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _writeError.value = householdErrorMessage(e, assistant)
            null
        } finally {
            _isWorking.value = false
        }
    }

    companion object {
        /** The route re-ordered one stop earlier or later, or null when the move
         *  runs off either end. */
        fun reordered(stops: List<TripStop>, id: String, offset: Int): List<String>? {
            val ids = stops.map { it.id }.toMutableList()
            val at = ids.indexOf(id)
            if (at < 0) return null
            val to = at + offset
            if (to !in ids.indices || to == at) return null
            val moved = ids[to]; ids[to] = ids[at]; ids[at] = moved
            return ids
        }

        /**
         * The one-line confirmation for an add-who-is-going write, in plain words.
         * Pure, so the distinct member-versus-guest wording is tested directly.
         */
        fun addedSentence(added: ParticipantAdded): String {
            val template = if (added.isGuest) {
                "{name} is on the trip as a guest."
            } else {
                "{name} is on the trip."
            }
            // Replaces every {name} with added.added. For example, "Sam" as a guest gives "Sam is
            // on the trip as a guest."
            return template.replace("{name}", added.added)
        }
    }
}
