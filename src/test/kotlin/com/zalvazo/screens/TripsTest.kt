/*
 * Exercises the trip view models and the TripPlan, TripDates and TripPlanDraft helpers against the
 * LiveHome backend, without any UI. Most tests call opened() first: it plans a three-day trip
 * through the composer, finds it through TripsViewModel and loads it into a TripDetailViewModel.
 * The test then acts through that model and reads the result back through shown. The last group
 * checks the rules: a trip whose dates run backwards is refused, the first stop cannot move
 * earlier, and an edit made from a stale draft keeps another writer's change.
 */
package com.zalvazo.screens

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.Household
import com.zalvazo.net.AlertsApi
import com.zalvazo.net.AssistantSubject
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.SubjectThreadsApi
import com.zalvazo.net.TripChanges
import com.zalvazo.net.TripDetail
import com.zalvazo.net.TripsApi
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class TripsTest {
    private val live = LiveHome()
    private val home = live.home.let { Household(it.id, it.name, it.role) }
    private val api = TripsApi(live.client)
    /**
     * JUnit builds a new instance for each test, so this composer's phase and zone source start
     * fresh every time.
     */
    private val compose = TripComposeViewModel(home, api, AlertsApi(live.client), null)
    /**
     * Ten days out; opened() plans start through start plus 2, which the trip reports as 3 days.
     */
    private val start = LocalDate.now().plusDays(10)

    @After fun stop() = live.stop()

    /** Plans a three-day trip through the composer and opens it. */
    private fun opened(): TripDetailViewModel = runBlocking {
        // plan returns false when it refuses a draft, so a refusal fails here instead of later, at
        // single().
        assertTrue(compose.plan(TripDraft("Coast", start, start.plusDays(2), compose.defaultZone())))
        val trips = TripsViewModel(home, api, null).apply { load() }
        // single() throws unless planning produced exactly one trip, which relies on the list
        // starting empty, as the first test asserts.
        val trip = (trips.state.value as TripsState.Populated).trips.single()
        TripDetailViewModel(home, trip.id, api, HouseholdsApi(live.client), null).apply { load() }
    }

    /**
     * detail stays null until a load succeeds; the !! makes a missing detail fail the test at that
     * point.
     */
    private val TripDetailViewModel.shown: TripDetail get() = detail!!

    @Test fun planATripInTheHomesZoneThenEditIt() = runBlocking {
        val trips = TripsViewModel(home, api, null)
        trips.load()
        assertEquals(TripsState.Empty, trips.state.value)
        val model = opened()
        assertEquals(ZoneSource.HOUSEHOLD, compose.zoneSource.value)
        // The HOUSEHOLD zone source, together with this match, shows that the trip took the
        // timezone the backend holds for the household.
        assertEquals(live.backend.households[home.id]!!.timezone, model.shown.trip.timeZone)
        assertTrue(compose.save(TripDraft.editing(model.shown.trip).copy(title = "Coast road"), model.shown.trip))
        model.load()
        // The day count covers both ends, start through start plus 2, which gives 3, and the title
        // edit leaves it unchanged.
        assertEquals("Coast road" to 3, model.shown.trip.title to model.shown.trip.days)
    }

    @Test fun addAnItemOnADayWithATimeThenRemoveIt() = runBlocking {
        val model = opened()
        val zone = model.shown.trip.timeZone
        // The 19:30 time is set in the trip's own zone, so the dinner falls on start plus 1 in
        // that zone.
        val at = start.plusDays(1).atTime(19, 30).atZone(TripDates.zone(zone))
        val draft = ItineraryItemDraft("Dinner", "meal", start.plusDays(1).toString(), hasTime = true, starts = at, place = "Harbour Grill")
        assertTrue(model.add(draft, zone))
        // Index 1 of before is the section for start plus 1, the day the dinner was put on.
        val day = TripPlan.sections(model.shown).before[1]
        assertEquals(listOf("Dinner"), day.items.map { it.title })
        assertEquals("Harbour Grill", day.items.single().place?.name)
        model.removeItem(day.items.single())
        assertTrue(model.shown.itinerary.isEmpty())
    }

    @Test fun stopsAreAddedToggledMovedAndRemoved() = runBlocking {
        val model = opened()
        // The detour is passed as text ("20"), as the draft takes it.
        assertTrue(model.addStop(StopDraft("Lighthouse", detour = "20", isOptional = false)))
        assertTrue(model.addStop(StopDraft("Bakery")))
        model.toggleOptional(model.shown.stops.first())
        assertTrue(model.shown.stops.first().isOptional)
        // Moving the last stop by -1 puts it ahead of the one before, so Bakery comes to lead.
        model.moveStop(model.shown.stops.last(), -1)
        assertEquals(listOf("Bakery", "Lighthouse"), model.shown.stops.map { it.place.name })
        model.removeStop(model.shown.stops.first())
        // After the first stop is removed, Lighthouse reports position 1, so positions are
        // renumbered from 1.
        assertEquals(listOf("Lighthouse" to 1), model.shown.stops.map { it.place.name to it.position })
    }

    @Test fun aStayWithItsAmenitiesThenOff() = runBlocking {
        val model = opened()
        val zone = TripDates.zone(model.shown.trip.timeZone)
        val checkIn = start.atTime(12, 0).atZone(zone)
        assertTrue(model.addStay(StayDraft("Harbour Inn", checkIn, checkIn.plusDays(2)), model.shown.trip.timeZone))
        val stay = model.shown.stays.single()
        // Check-in at noon on start and check-out two days later counts 2 nights.
        assertEquals(2, stay.nights)
        assertTrue(model.setAmenities(listOf("pets", "cot"), stay.place))
        assertEquals(listOf("pets", "cot"), model.shown.stays.single().place.amenities)
        // With only one stay, TripPlan.sections takes it as the base camp.
        assertEquals(stay.id, TripPlan.sections(model.shown).baseCamp?.stay?.id)
        model.removeStay(model.shown.stays.single())
        assertTrue(model.shown.stays.isEmpty())
    }

    @Test fun aMemberAGuestAndAPetComeAlongThenStayHome() = runBlocking {
        val model = opened()
        model.prepareParticipants()
        // The roster's single entry has a name and is a household member, so adding that name does
        // not make a guest. A name off the roster, such as Grandma, does.
        assertTrue(model.addParticipant(model.roster.value.single().name!!))
        assertFalse(model.lastAdded.value!!.isGuest)
        assertTrue(model.addParticipant("Grandma"))
        assertEquals("Grandma is on the trip as a guest.", TripDetailViewModel.addedSentence(model.lastAdded.value!!))
        model.removeParticipant(model.shown.who.last())
        assertEquals(1, model.shown.who.size)
        assertTrue(model.addPet("Bean", "dog"))
        // The pet added here is left off the trip; preparePets then has householdPets hold exactly
        // it, and bringing it puts Bean back in the party.
        model.leavePet(model.shown.pets.single())
        model.preparePets()
        assertTrue(model.bringPet(model.householdPets.value.single()))
        assertEquals(listOf("Bean"), model.shown.party?.pets)
    }

    @Test fun listsAreAttachedOpenedAndTakenOffAndNotesSaved() = runBlocking {
        val model = opened()
        assertTrue(model.createAndAttach("Packing"))
        // A list just created has 0 open items.
        assertEquals(listOf("Packing" to 0), model.shown.lists.map { it.title to it.openItems })
        model.detach(model.shown.lists.single())
        assertTrue(model.shown.lists.isEmpty())
        // Detaching leaves the list in the household, so it can be attached again from
        // householdLists.
        assertTrue(model.attach(model.householdLists.value.single()))
        // Notes are trimmed before they are stored: "  Ferry at 7 " is saved as "Ferry at 7".
        assertTrue(model.saveNotes("  Ferry at 7 "))
        assertEquals("Ferry at 7", model.shown.trip.notes)
        assertTrue(model.notesSaved.value)
        assertTrue(model.removeTrip())
    }

    @Test fun planningWithTheAssistantRemembersTheTripsThread() = runBlocking {
        val model = opened()
        val subject = AssistantSubject.Trip(model.tripId)
        val threads = SubjectThreadsApi(live.client)
        // A thread is bound per household and subject: there is none before bind, and bind both
        // returns the id it was given and keeps it.
        assertNull(threads.thread(home.id, subject))
        assertEquals("thread-1", threads.bind(home.id, subject, "thread-1"))
        assertEquals("thread-1", threads.thread(home.id, subject))
        assertTrue(TripPlanDraft.forTrip(model.shown).startsWith("Help me plan Coast"))
    }

    // -- Rules ------------------------------------------------------------------

    @Test fun aTripThatEndsBeforeItStartsIsRefusedBeforeAnythingIsSent() = runBlocking {
        // The end is one day before the start, so the composer refuses the draft with an Error
        // phase. The empty trip list afterwards shows that nothing was planned.
        assertFalse(compose.plan(TripDraft("Back to front", start, start.minusDays(1))))
        assertEquals(TripComposePhase.Error("that trip ends before it starts"), compose.phase.value)
        val trips = TripsViewModel(home, api, null).apply { load() }
        assertEquals(TripsState.Empty, trips.state.value)
    }

    @Test fun theFirstStopCannotMoveEarlier() = runBlocking {
        val model = opened()
        model.addStop(StopDraft("Lighthouse"))
        model.addStop(StopDraft("Bakery"))
        // Moving the first stop by -1 does nothing: the order is unchanged and writeError stays
        // null.
        model.moveStop(model.shown.stops.first(), -1)
        assertEquals(listOf("Lighthouse", "Bakery"), model.shown.stops.map { it.place.name })
        assertNull(model.writeError.value)
    }

    @Test fun anEditSendsOnlyWhatItChangedSoAStaleDraftKeepsOthersChanges() = runBlocking {
        val model = opened()
        val before = model.shown.trip
        // Another writer extends the trip to start plus 5, behind the back of the earlier snapshot
        // held in before.
        api.update(home.id, before.id, TripChanges(endsOn = start.plusDays(5).toString()))
        assertTrue(compose.save(TripDraft.editing(before).copy(title = "Coast, longer"), before))
        model.load()
        // Six days, start through start plus 5, show that the end date survived the title edit
        // made from the stale draft.
        assertEquals("Coast, longer" to 6, model.shown.trip.title to model.shown.trip.days)
    }
}
