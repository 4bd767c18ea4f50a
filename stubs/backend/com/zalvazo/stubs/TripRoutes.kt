package com.zalvazo.stubs

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The backend stand-in's trips (net/TripsApi.kt, net/SubjectThreadsApi.kt): a household's trips
 * with their itinerary, stops, stays, people, pets and attached lists; the places those name
 * (made from a name, with no map position) and their amenities; the household's pets; and the
 * assistant thread a trip is bound to. Trips are planned by the Creator and Managers groups.
 */
fun Backend.tripRoutes() {
    // The household's own clock (net/AlertsApi.kt `clock`), which a new trip's zone defaults to.
    route("GET", "/households/{h}/settings/timezone") {
        obj("timezone" to household().timezone)
    }

    route("GET", "/households/{h}/trips") {
        val household = planner()
        obj("trips" to backend.tripsOf(household).map { it.json(backend) }.sortedBy { it.string("starts_on") })
    }

    route("POST", "/households/{h}/trips") {
        val household = planner()
        val trip = PlannedTrip(backend.newId(), household.id)
        trip.title = string("title").trim()
        trip.startsOn = day("starts_on")
        trip.endsOn = day("ends_on")
        trip.timeZone = zone(string("time_zone"))
        if (trip.endsOn < trip.startsOn) fail(422, "that trip ends before it starts")
        backend.tripsState.trips[trip.id] = trip
        trip.json(backend)
    }

    route("GET", "/households/{h}/trips/{t}") {
        val (household, trip) = trip()
        trip.detail(household, backend)
    }

    // One path for the trip's fields, its notes and the assistant thread it is bound to.
    route("PATCH", "/households/{h}/trips/{t}") {
        val (_, trip) = trip()
        stringOrNull("title")?.let { trip.title = it.trim().ifEmpty { fail(422, "a trip needs a name") } }
        val starts = stringOrNull("starts_on")?.let { day("starts_on") } ?: trip.startsOn
        val ends = stringOrNull("ends_on")?.let { day("ends_on") } ?: trip.endsOn
        if (ends < starts) fail(422, "that trip ends before it starts")
        trip.startsOn = starts
        trip.endsOn = ends
        stringOrNull("time_zone")?.let { trip.timeZone = zone(it) }
        stringOrNull("status")?.let {
            if (it !in STATUSES) fail(422, "status must be one of ${STATUSES.joinToString()}")
            trip.status = it
        }
        if ("notes" in body) trip.notes = stringOrNull("notes")?.takeIf { it.isNotBlank() }
        if ("thread_id" in body) trip.threadId = stringOrNull("thread_id")
        trip.json(backend)
    }

    route("POST", "/households/{h}/trips/{t}/remove") {
        val (_, trip) = trip()
        backend.tripsState.trips.remove(trip.id)
        obj("removed" to true)
    }

    // -- Itinerary ----------------------------------------------------------

    route("POST", "/households/{h}/trips/{t}/items") {
        val (household, trip) = trip()
        val item = PlannedItem(backend.newId(), string("title").trim())
        item.kind = stringOrNull("kind")?.also { if (it !in ITEM_KINDS) fail(422, "kind must be one of ${ITEM_KINDS.joinToString()}") }
        item.onDate = stringOrNull("on_date")?.let { day("on_date").toString() }
        item.startsAt = stringOrNull("starts_at")?.also { time(it) }
        item.endsAt = stringOrNull("ends_at")?.also { time(it) }
        val (start, end) = item.startsAt to item.endsAt
        if (start != null && end != null && time(end).isBefore(time(start))) fail(422, "that ends before it starts")
        item.placeId = stringOrNull("place")?.let { backend.place(household, it).id }
        item.notes = stringOrNull("notes")
        trip.items += item
        item.json(backend)
    }

    route("POST", "/households/{h}/trips/{t}/items/{i}/remove") {
        val (_, trip) = trip()
        if (!trip.items.removeIf { it.id == param("i") }) fail(404, "that is not on this trip's itinerary")
        obj("removed" to true)
    }

    // -- People -------------------------------------------------------------

    // A name that is somebody in the household adds them as a member; any other name is a guest.
    route("PUT", "/households/{h}/trips/{t}/participants") {
        val (household, trip) = trip()
        val name = string("who").trim()
        val person = household.people.values.firstOrNull { it.name?.trim().equals(name, ignoreCase = true) }
        if (person != null && trip.people.any { it.personId == person.id }) fail(409, "$name is already on this trip")
        val going = PlannedPerson(backend.newId(), person?.id, person?.name ?: name)
        trip.people += going
        obj("added" to going.name, "is_guest" to (person == null), "id" to going.id)
    }

    route("POST", "/households/{h}/trips/{t}/participants/{p}/remove") {
        val (_, trip) = trip()
        if (!trip.people.removeIf { it.id == param("p") }) fail(404, "that person is not on this trip")
        obj("removed" to true)
    }

    // -- The road -----------------------------------------------------------

    route("POST", "/households/{h}/trips/{t}/stops") {
        val (household, trip) = trip()
        val stop = PlannedStop(backend.newId(), backend.place(household, string("place")).id)
        stop.position = (trip.stops.maxOfOrNull { it.position } ?: 0) + 1
        stop.optional = (body["is_optional"] as? JsonPrimitive)?.booleanOrNull ?: false
        stop.notes = stringOrNull("notes")
        stop.onDate = stringOrNull("on_date")?.let { day("on_date").toString() }
        stop.detour = (body["detour_minutes"] as? JsonPrimitive)?.let {
            it.intOrNull?.takeIf { minutes -> minutes >= 0 } ?: fail(422, "a detour is a whole number of minutes")
        }
        trip.stops += stop
        stop.json(backend)
    }

    route("PATCH", "/households/{h}/trips/{t}/stops/{s}") {
        val (_, trip) = trip()
        val stop = trip.stops.firstOrNull { it.id == param("s") } ?: fail(404, "that stop is not on this trip")
        if ("is_optional" in body) stop.optional = bool("is_optional")
        if ("notes" in body) stop.notes = stringOrNull("notes")
        stop.json(backend)
    }

    // The order sent must name every stop of the trip once; the answer is the order kept.
    route("PUT", "/households/{h}/trips/{t}/stops/order") {
        val (_, trip) = trip()
        val ids = (body["stop_ids"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull }
            ?: fail(422, "stop_ids is required")
        if (ids.size != trip.stops.size || ids.toSet() != trip.stops.map { it.id }.toSet()) {
            fail(409, "the order must name each stop of the trip once")
        }
        ids.forEachIndexed { index, id -> trip.stops.first { it.id == id }.position = index + 1 }
        obj("stops" to trip.route().map { it.json(backend) })
    }

    route("POST", "/households/{h}/trips/{t}/stops/{s}/remove") {
        val (_, trip) = trip()
        if (!trip.stops.removeIf { it.id == param("s") }) fail(404, "that stop is not on this trip")
        trip.route().forEachIndexed { index, stop -> stop.position = index + 1 }
        obj("removed" to true)
    }

    route("POST", "/households/{h}/trips/{t}/stays") {
        val (household, trip) = trip()
        val stay = PlannedStay(backend.newId(), backend.place(household, string("place")).id, day("check_in"), day("check_out"))
        if (stay.checkOut <= stay.checkIn) fail(422, "a stay is at least one night: check-out must be after check-in")
        stay.bookingRef = stringOrNull("booking_ref")
        stay.notes = stringOrNull("notes")
        trip.stays += stay
        stay.json(trip, backend)
    }

    route("POST", "/households/{h}/trips/{t}/stays/{s}/remove") {
        val (_, trip) = trip()
        if (!trip.stays.removeIf { it.id == param("s") }) fail(404, "that stay is not on this trip")
        obj("removed" to true)
    }

    route("PUT", "/households/{h}/places/{p}/amenities") {
        val household = planner()
        val place = backend.tripsState.places[param("p")]?.takeIf { it.householdId == household.id }
            ?: fail(404, "no such place")
        val words = (body["amenities"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull }
            ?: fail(422, "amenities is required")
        words.forEach { if (it !in AMENITIES) fail(422, "$it is not an amenity this server knows") }
        place.amenities = AMENITIES.filter { it in words }
        obj("place_id" to place.id, "amenities" to place.amenities)
    }

    // -- Pets ---------------------------------------------------------------

    route("GET", "/households/{h}/pets") {
        val household = household()
        obj("pets" to backend.petsOf(household).map { it.json() })
    }

    route("POST", "/households/{h}/pets") {
        val household = planner()
        val pet = HouseholdPet(backend.newId(), household.id, string("name").trim(), string("species").trim())
        backend.tripsState.pets[pet.id] = pet
        pet.json()
    }

    route("PUT", "/households/{h}/trips/{t}/pets/{pet}") {
        val (household, trip) = trip()
        val pet = backend.petsOf(household).firstOrNull { it.id == param("pet") } ?: fail(404, "no such pet in this household")
        trip.petIds += pet.id
        pet.json()
    }

    route("POST", "/households/{h}/trips/{t}/pets/{pet}/remove") {
        val (_, trip) = trip()
        if (!trip.petIds.remove(param("pet"))) fail(404, "that pet is not on this trip")
        obj("removed" to true)
    }

    // -- Lists --------------------------------------------------------------

    route("PUT", "/households/{h}/trips/{t}/lists/{l}") {
        val (household, trip) = trip()
        val list = backend.listsState.lists[param("l")]?.takeIf { it.householdId == household.id }
            ?: fail(404, "no such list in this household")
        trip.listIds += list.id
        list.onTrip()
    }

    route("POST", "/households/{h}/trips/{t}/lists/{l}/remove") {
        val (_, trip) = trip()
        if (!trip.listIds.remove(param("l"))) fail(404, "that list is not on this trip")
        obj("removed" to true)
    }
}

/**
 * The backend stand-in's receipts (net/ReceiptsApi.kt): what a household wrote down about a
 * purchase, with its lines, a total and the asset id of its photograph.
 */
fun Backend.receiptRoutes() {
    route("GET", "/households/{h}/receipts") {
        val household = household()
        require(household, "receipts.read")
        val receipts = tripsState.receipts.values.filter { it.householdId == household.id }
            .sortedByDescending { it.purchasedAt ?: it.createdAt.toString() }
        obj(
            "receipts" to receipts.map { it.json() },
            "summary" to obj("count" to receipts.size, "total_cents" to receipts.sumOf { it.totalCents ?: 0L }),
        )
    }

    route("GET", "/households/{h}/receipts/{r}") {
        val household = household()
        require(household, "receipts.read")
        tripsState.receipts[param("r")]?.takeIf { it.householdId == household.id }?.json() ?: fail(404, "no such receipt")
    }

    route("POST", "/households/{h}/receipts") {
        val household = household()
        require(household, "receipts.write")
        val receipt = WrittenReceipt(backend.newId(), household.id, myself(household).id, backend.now())
        receipt.merchant = stringOrNull("merchant")
        receipt.totalCents = (body["total_cents"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
        receipt.currency = stringOrNull("currency") ?: "USD"
        receipt.purchasedAt = stringOrNull("purchased_at")?.also { time(it) }
        receipt.note = stringOrNull("note")
        receipt.assetId = stringOrNull("asset_id")
        receipt.items = (body["items"] as? JsonArray).orEmpty().map { line ->
            val item = line as? JsonObject ?: fail(422, "each item is an object")
            obj(
                "description" to (item.string("description") ?: fail(422, "each item needs a description")),
                "quantity" to item.string("quantity"),
                "amount_cents" to (item["amount_cents"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull(),
            )
        }
        tripsState.receipts[receipt.id] = receipt
        receipt.json()
    }
}

class TripsState {
    val trips = LinkedHashMap<String, PlannedTrip>()
    val places = LinkedHashMap<String, PlannedPlace>()
    val pets = LinkedHashMap<String, HouseholdPet>()
    val receipts = LinkedHashMap<String, WrittenReceipt>()
}

val Backend.tripsState: TripsState get() = state { TripsState() }

class PlannedTrip(val id: String, val householdId: String) {
    var title = ""
    var startsOn: LocalDate = LocalDate.MIN
    var endsOn: LocalDate = LocalDate.MIN
    var timeZone = "UTC"
    var status = "planned"
    var notes: String? = null
    var threadId: String? = null
    val items = mutableListOf<PlannedItem>()
    val people = mutableListOf<PlannedPerson>()
    val stops = mutableListOf<PlannedStop>()
    val stays = mutableListOf<PlannedStay>()
    val petIds = linkedSetOf<String>()
    val listIds = linkedSetOf<String>()

    fun route(): List<PlannedStop> = stops.sortedBy { it.position }
}

class PlannedItem(val id: String, val title: String) {
    var kind: String? = null
    var onDate: String? = null
    var startsAt: String? = null
    var endsAt: String? = null
    var placeId: String? = null
    var notes: String? = null
}

class PlannedPerson(val id: String, val personId: String?, val name: String)

class PlannedStop(val id: String, val placeId: String) {
    var position = 0
    var optional = false
    var notes: String? = null
    var onDate: String? = null
    var detour: Int? = null
}

class PlannedStay(val id: String, val placeId: String, val checkIn: LocalDate, val checkOut: LocalDate) {
    var bookingRef: String? = null
    var notes: String? = null
}

class PlannedPlace(val id: String, val householdId: String, val name: String) {
    var amenities: List<String>? = null
}

class HouseholdPet(val id: String, val householdId: String, val name: String, val species: String) {
    fun json() = obj("id" to id, "name" to name, "species" to species)
}

class WrittenReceipt(val id: String, val householdId: String, val addedBy: String, val createdAt: java.time.Instant) {
    var merchant: String? = null
    var totalCents: Long? = null
    var currency = "USD"
    var purchasedAt: String? = null
    var note: String? = null
    var assetId: String? = null
    var items: List<JsonObject> = emptyList()

    fun json() = obj(
        "id" to id,
        "added_by_person_id" to addedBy,
        "merchant" to merchant,
        "total_cents" to totalCents,
        "currency" to currency,
        "purchased_at" to purchasedAt,
        "note" to note,
        "asset_id" to assetId,
        "created_at" to createdAt,
        "updated_at" to createdAt,
        "items" to items,
    )
}

private val STATUSES = listOf("planned", "under_way", "past", "abandoned")
private val ITEM_KINDS = listOf("travel", "stay", "meal", "booking", "note")
private val AMENITIES = listOf("pets", "cot", "high_chair", "step_free", "parking", "kitchen")
private val PLANNERS = setOf("creator", "adults")

/** The household `{h}`, when the caller is in one of the groups that plan trips. */
private fun Call.planner(): Household {
    val household = household()
    val person = myself(household)
    if (household.groups.none { it.slug in PLANNERS && person.id in it.members }) {
        fail(403, "trips are planned by the Creator and Managers of this household")
    }
    return household
}

private fun Call.trip(): Pair<Household, PlannedTrip> {
    val household = planner()
    val trip = backend.tripsState.trips[param("t")]?.takeIf { it.householdId == household.id } ?: fail(404, "no such trip")
    return household to trip
}

private fun Backend.tripsOf(household: Household) = tripsState.trips.values.filter { it.householdId == household.id }

private fun Backend.petsOf(household: Household) = tripsState.pets.values.filter { it.householdId == household.id }

/** The household's place called [name], made on first mention with no map position. */
private fun Backend.place(household: Household, name: String): PlannedPlace {
    val wanted = name.trim().ifEmpty { fail(422, "place is required") }
    return tripsState.places.values.firstOrNull { it.householdId == household.id && it.name.equals(wanted, ignoreCase = true) }
        ?: PlannedPlace(newId(), household.id, wanted).also { tripsState.places[it.id] = it }
}

private fun Call.day(key: String): LocalDate =
    runCatching { LocalDate.parse(string(key)) }.getOrNull() ?: fail(422, "$key must be a date like 2026-09-11")

private fun time(text: String): OffsetDateTime =
    runCatching { OffsetDateTime.parse(text) }.getOrNull() ?: fail(422, "$text is not a time with an offset")

private fun zone(name: String): String = name.also { runCatching { ZoneId.of(it) }.getOrNull() ?: fail(422, "$it is not a time zone") }

/** The stored status, or under way / past by the trip's own calendar while it is only planned. */
private fun PlannedTrip.statusNow(backend: Backend): String {
    if (status != "planned") return status
    val today = backend.now().atZone(ZoneId.of(timeZone)).toLocalDate()
    return when {
        today > endsOn -> "past"
        today >= startsOn -> "under_way"
        else -> "planned"
    }
}

private fun PlannedTrip.json(backend: Backend) = obj(
    "id" to id,
    "title" to title,
    "starts_on" to startsOn.toString(),
    "ends_on" to endsOn.toString(),
    "time_zone" to timeZone,
    "status" to statusNow(backend),
    "days" to ChronoUnit.DAYS.between(startsOn, endsOn).toInt() + 1,
    "notes" to notes,
    "thread_id" to threadId,
)

private fun PlannedTrip.detail(household: Household, backend: Backend): JsonObject {
    val pets = petIds.mapNotNull { backend.tripsState.pets[it] }
    return obj(
        "trip" to json(backend),
        "who" to people.map { going ->
            val person = going.personId?.let { household.people[it] }
            obj(
                "id" to going.id,
                "person_id" to going.personId,
                "name" to going.name,
                "is_guest" to (going.personId == null),
                "is_minor" to person?.let { minor(it, backend) },
            )
        },
        "itinerary" to items.map { it.json(backend) },
        "stops" to route().map { it.json(backend) },
        "stays" to stays.sortedBy { it.checkIn }.map { it.json(this, backend) },
        "pets" to pets.map { it.json() },
        "party" to needs(household, backend),
        "lists" to listIds.mapNotNull { backend.listsState.lists[it]?.onTrip() },
    )
}

/** Who is sleeping: the minors and pets on the trip, or null while nobody is on it. */
private fun PlannedTrip.needs(household: Household, backend: Backend): JsonObject? {
    if (people.isEmpty() && petIds.isEmpty()) return null
    val minors = people.count { going -> going.personId?.let { household.people[it] }?.let { minor(it, backend) } == true }
    return obj("minors" to minors, "pets" to petIds.mapNotNull { backend.tripsState.pets[it]?.name })
}

private fun minor(person: Person, backend: Backend): Boolean? =
    person.dateOfBirth?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?.let { it.plusYears(18) > LocalDate.ofInstant(backend.now(), java.time.ZoneOffset.UTC) }

private fun Backend.placeJson(id: String?): JsonObject? = id?.let { tripsState.places[it] }?.let {
    obj("id" to it.id, "name" to it.name, "latitude" to null, "longitude" to null, "amenities" to it.amenities)
}

private fun PlannedItem.json(backend: Backend) = obj(
    "id" to id,
    "title" to title,
    "kind" to kind,
    "on_date" to onDate,
    "starts_at" to startsAt,
    "ends_at" to endsAt,
    "place" to backend.placeJson(placeId),
    "notes" to notes,
)

private fun PlannedStop.json(backend: Backend) = obj(
    "id" to id,
    "position" to position,
    "is_optional" to optional,
    "notes" to notes,
    "on_date" to onDate,
    "detour_minutes" to detour,
    "place" to backend.placeJson(placeId),
)

private fun PlannedStay.json(trip: PlannedTrip, backend: Backend): JsonObject {
    val household = backend.households.getValue(trip.householdId)
    return obj(
        "id" to id,
        "check_in" to checkIn.toString(),
        "check_out" to checkOut.toString(),
        "nights" to ChronoUnit.DAYS.between(checkIn, checkOut).toInt(),
        "booking_ref" to bookingRef,
        "notes" to notes,
        "place" to backend.placeJson(placeId),
        "needs" to trip.needs(household, backend),
    )
}

private fun HouseList.onTrip() = obj("id" to id, "title" to title, "kind" to kind, "open_items" to items.count { !it.checked })

