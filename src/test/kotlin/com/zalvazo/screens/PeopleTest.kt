/*
 * Tests the per-member settings a creator manages in a two-person home: safe mode and minors,
 * record readers, remembered facts, location sharing and group membership. sam makes the home and
 * alex joins it when the instance is built, and alexId is read once from alex's own view of the
 * home. One test writes straight into the backend's household state to seed a person and a fact
 * the API never created.
 */
package com.zalvazo.screens

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.LocationSharingApi
import com.zalvazo.net.PersonFactsApi
import com.zalvazo.net.RecordGrantsApi
import com.zalvazo.stubs.Fact
import com.zalvazo.stubs.Person
import com.zalvazo.stubs.configuration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Safe mode, record readers, what is remembered, and groups. */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class PeopleTest {
    private val homes = Homes()
    private val sam = homes.Person("Sam")
    private val alex = homes.Person("Alex")
    private val home = sam.makes("Maple Street").also { alex.joins(it, sam) }
    /**
     * personId!! throws if the server gives no person id for the member.
     */
    private val alexId = runBlocking { alex.api.me(home.id).personId!! }

    @After fun stop() = homes.stop()

    @Test fun safeModeAndADateOfBirthThatMakesAMinor() = runBlocking {
        val model = SafeModeViewModel(home, sam.api, sam.store).apply { load() }
        // A local function, so each call reads alex's row from the model's current state.
        fun alexRow() = model.state.value.people.single { it.member.personId == alexId }
        model.setSafeMode(true, alexRow())
        assertTrue(alexRow().isOn)
        model.setSafeMode(false, alexRow())
        // Born nine years ago makes alex a minor, and safe mode shows on again though it was just
        // turned off.
        model.setDateOfBirth(SafeModeViewModel.wireDate(java.time.LocalDate.now().minusYears(9)), alexRow())
        assertTrue(alexRow().isMinor && alexRow().isOn)
    }

    @Test fun grantAndRevokeWhoReadsARecord() = runBlocking {
        val samId = sam.api.me(home.id).personId!!
        val readers = RecordReadersViewModel(RecordGrantsApi(sam.client), home.id, alexId).apply { load() }
        readers.grant(samId)
        assertEquals(listOf("Sam"), readers.state.value.grantees.map { it.name })
        readers.revoke(samId)
        assertEquals(RecordReadersState.Populated(emptyList()), readers.state.value)
    }

    @Test fun rememberAndForgetSomethingAboutAMemberAndShareTheirLocation() = runBlocking {
        val memory = PersonMemoryViewModel(PersonFactsApi(sam.client), sam.api, home.id, alexId, null).apply { load() }
        assertTrue(memory.mayRemember.value)
        // The fact is given padded and comes back trimmed.
        memory.remember("  Takes oat milk ")
        val fact = memory.state.value.facts.single()
        assertEquals("Takes oat milk", fact.body)
        memory.remove(fact)
        assertEquals(PersonMemoryState.Empty, memory.state.value)
        // Safe mode is set on the server before the sharing model loads, to match the safeMode
        // flag passed to it.
        sam.api.setSafeMode(home.id, alexId, true)
        val share = ManagedShareViewModel(LocationSharingApi(sam.client), sam.api, home.id, alexId, safeMode = true).apply { load() }
        assertEquals(ManagedShareState.Off, share.state.value)
        share.toggle()
        assertEquals(ManagedShareState.On, share.state.value)
    }

    @Test fun browseAndRemoveWhatIsRememberedAboutOthers() = runBlocking {
        val kept = homes.backend.households.getValue(home.id)
        // A person is added to the household map directly, so it exists only in the backend's
        // state.
        kept.people["gran"] = Person("gran", null, "member", "Gran")
        homes.backend.configuration(kept).facts += Fact("f1", null, null, "The plumber comes on Tuesdays", "2025-01-01T00:00:00Z")
        val others = OthersRememberedViewModel(PersonFactsApi(sam.client), sam.api, home.id, null).apply { load() }
        val content = others.state.value.content!!
        // Only the seeded person is listed among others; neither account member appears.
        assertEquals(listOf("Gran"), content.people.map { it.name })
        others.remove(content.things!!.single())
        assertEquals(emptyList<Any>(), others.state.value.content!!.things)
    }

    @Test fun takeAPersonOutOfAGroupButNeverTheLastCreator() = runBlocking {
        val groups = GroupsViewModel(home, sam.api, sam.store).apply { load() }
        val everyone = groups.state.value.groups.single { it.slug == "everyone" }
        groups.remove(alexId, everyone)
        assertTrue(groups.state.value.groups.single { it.slug == "everyone" }.members.none { it.personId == alexId })
        val creator = groups.state.value.groups.single { it.slug == "creator" }
        // The Creator group holds one member, so removing them is refused and the model shows the
        // error.
        groups.remove(creator.members.single().personId, creator)
        assertEquals(GroupsState.Error("the Creator group must keep somebody in it"), groups.state.value)
    }
}
