/*
 * Exercises the household view models directly against a fresh backend from Homes; sam is made for
 * each test instance, and a second person is added where a test needs one. Tests call suspend
 * methods inside runBlocking and read each model's state right after, so the assertions rely on
 * each call having finished its work before it returns. The cases cover creating and scoping
 * homes, joining by code, switching the active home, leaving and closing, personal details and
 * pictures, and invites by email.
 */
package com.zalvazo.screens

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvazo.net.Invite
import com.zalvazo.net.PersonDetails
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Homes, joining, leaving and the people in them. */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class HouseholdsTest {
    private val homes = Homes()
    private val sam = homes.Person("Sam")

    @After fun stop() = homes.stop()

    @Test fun createAHomeAndChooseWhichHomesAreInView() = runBlocking {
        val create = CreateHouseholdViewModel(sam.api, sam.store)
        // Surrounding spaces are given on purpose; the created home's name comes back trimmed.
        create.onNameChange("  Maple Street ")
        create.submit()
        assertEquals("Maple Street", create.created.value!!.name)
        sam.makes("Harbour Flat")
        val directory = HouseholdDirectory(sam.api, HouseholdScope(ScopeStore(homes.context)))
        val open = directory.reload()
        val scope = directory.scope
        // With both homes open and in scope, the label reads All homes and the master check is ON.
        assertEquals("All homes" to CheckState.ON, navigatorLabel(scope, open) to navigatorMasterCheck(scope, open))
        // Taking Maple Street out leaves only Harbour Flat, so the label names that home and the
        // master check becomes MIXED.
        scope.toggle(create.created.value!!.id, open)
        assertEquals("Harbour Flat" to CheckState.MIXED, navigatorLabel(scope, open) to navigatorMasterCheck(scope, open))
        // toggleAll from MIXED turns every home on; the second call from ON turns all off, giving
        // Select a home and OFF.
        scope.toggleAll(open)
        assertEquals(CheckState.ON, navigatorMasterCheck(scope, open))
        scope.toggleAll(open)
        assertEquals("Select a home" to CheckState.OFF, navigatorLabel(scope, open) to navigatorMasterCheck(scope, open))
    }

    @Test fun joinAHomeWithAnInviteCode() = runBlocking {
        val home = sam.makes("Maple Street")
        val members = MembersViewModel(home, sam.api, sam.store).apply { createInvite() }
        val alex = homes.Person("Alex")
        val join = JoinHouseholdViewModel(alex.api, alex.store)
        // A made-up code is refused, and the model's messages show the server's wording.
        join.onCodeChange("NOTACODE")
        join.submit()
        assertEquals(listOf("that invitation code is not valid"), join.state.value.messages)
        // The real code padded with spaces is accepted, so the input is trimmed before it is sent.
        join.onCodeChange(" ${members.invite.value!!.code} ")
        join.submit()
        assertEquals(home.id, join.joined.value!!.householdId)
        members.load()
        // Members come back in joining order: the creator first, then the person who joined.
        assertEquals(listOf("Sam", "Alex"), (members.state.value as MembersState.Populated).members.map { it.name })
    }

    @Test fun switchTheActiveHousehold() = runBlocking {
        sam.makes("Maple Street")
        val harbour = sam.makes("Harbour Flat")
        val list = HouseholdListViewModel(sam.api, sam.store).apply { load() }
        assertEquals(2, (list.state.value as HouseholdListState.Populated).households.size)
        // makeActive changes both the locally remembered household and the server's default
        // preference, and both are checked below.
        HomeViewModel(sam.api, sam.store, scope = HouseholdScope(ScopeStore(homes.context))).makeActive(harbour.id)
        assertEquals(harbour.id, sam.store.remembered())
        assertEquals(harbour.id, sam.api.myPreferences().defaultHouseholdId)
    }

    @Test fun theOnlyCreatorCannotLeaveButAMemberCan() = runBlocking {
        val home = sam.makes("Maple Street")
        val alex = homes.Person("Alex")
        val joined = alex.joins(home, sam)
        val owner = HouseholdViewModel(home, sam.api, sam.store).apply { load() }
        // With one member in the Creator group, wouldStrand is true, so leave returns false and
        // the model shows the error step.
        assertTrue(HouseholdViewModel.wouldStrand(owner.roster.value, owner.mePersonId.value))
        assertFalse(owner.leave())
        assertEquals(
            HouseholdStep.Error("You are the only person in the Creator group. Add somebody else to it before you leave."),
            owner.state.value,
        )
        var seats = emptyList<com.zalvazo.net.Household>()
        // The trailing lambda receives the households left after leaving; alex was in only this
        // one, so the list is empty.
        val member = HouseholdViewModel(joined, alex.api, alex.store) { seats = it }.apply { load() }
        assertFalse(HouseholdViewModel.wouldStrand(member.roster.value, member.mePersonId.value))
        assertTrue(member.leave())
        assertTrue(seats.isEmpty())
    }

    @Test fun closeAHouseholdForEveryone() = runBlocking {
        val home = sam.makes("Maple Street")
        val model = HouseholdViewModel(home, sam.api, sam.store)
        // A creator who is alone may close the home, and the closed home still shows in the list
        // with isClosed set.
        assertTrue(model.mayClose)
        assertTrue(model.close())
        assertTrue(sam.api.list().single().isClosed)
    }

    @Test fun introduceYourselfAndNameTheAssistant() = runBlocking {
        val home = sam.makes("Maple Street")
        val details = PersonDetailsViewModel(home, sam.api, sam.store).apply { load() }
        details.typed(PersonDetails.Field.GIVEN_NAME, "Samantha")
        details.submit()
        assertEquals(PersonDetailsState.Saved, details.state.value)
        // The given name typed into the form is read back from the server's per-household details
        // map.
        assertEquals("Samantha", sam.api.me(home.id).details!![PersonDetails.Field.GIVEN_NAME])
        val name = AssistantNameViewModel(home, sam.api, sam.store).apply { load() }
        name.typed("Juniper")
        name.submit()
        assertEquals("Juniper", sam.api.assistantName(home.id))
    }

    @Test fun yourAccountDetailsShowThroughWhereAHouseholdLeavesAFieldEmpty() = runBlocking {
        val home = sam.makes("Maple Street")
        val account = PersonDetailsViewModel(PersonDetailsScope.Account, sam.api, sam.store).apply { load() }
        account.typed(PersonDetails.Field.GIVEN_NAME, "Samuel")
        account.submit()
        assertEquals(PersonDetailsState.Saved, account.state.value)
        val here = PersonDetailsViewModel(home, sam.api, sam.store).apply { load() }
        // The account-wide given name shows as the placeholder for a household field left empty.
        assertEquals("Samuel", here.accountPlaceholder(PersonDetails.Field.GIVEN_NAME))
        // A 201-character family name yields exactly one failure; the next submit with a normal
        // value goes through, and a fresh model reads it back.
        here.typed(PersonDetails.Field.FAMILY_NAME, "x".repeat(201))
        here.submit()
        assertEquals(1, here.failures.value.size)
        here.typed(PersonDetails.Field.FAMILY_NAME, "Rivers")
        here.submit()
        val again = PersonDetailsViewModel(home, sam.api, sam.store).apply { load() }
        assertEquals("Rivers", again.draft.value[PersonDetails.Field.FAMILY_NAME])
    }

    @Test fun setAndRemoveYourPicture() = runBlocking {
        val home = sam.makes("Maple Street")
        val details = PersonDetailsViewModel(home, sam.api, sam.store).apply { load() }
        // A blank 300×200 bitmap compressed to JPEG at quality 90 supplies real image bytes to
        // upload.
        val jpeg = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        details.setPictureBytes(jpeg)
        assertEquals("Your picture is saved." to PictureState.Idle, details.pictureNote.value to details.pictureState.value)
        assertTrue(sam.api.me(home.id).avatar != null)
        details.removePicture()
        assertEquals(null, sam.api.me(home.id).avatar)
    }

    @Test fun inviteByEmailThenTakeTheInvitationBack() = runBlocking {
        val home = sam.makes("Maple Street")
        val email = InviteByEmailViewModel(sam.api, home.id)
        email.send("alex@example.test")
        assertEquals(InviteByEmailState.Sent("alex@example.test"), email.state.value)
        val invites = InvitesViewModel(home, sam.api, sam.store).apply { load() }
        val row = (invites.state.value as InvitesState.Populated).rows.single()
        // Revoking keeps the row and only changes its state to REVOKED.
        invites.revoke(row)
        assertEquals(Invite.State.REVOKED, (invites.state.value as InvitesState.Populated).rows.single().state)
    }
}
