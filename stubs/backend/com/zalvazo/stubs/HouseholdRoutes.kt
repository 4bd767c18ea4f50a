/*
 * Answers household requests from state held in memory on the Backend. Each route finds the
 * household through household() and the caller's person through myself(), checks a role or
 * capability, changes the Household, Person, Invitation or Group objects in place, and answers
 * with an obj() map. Founding a household and joining one both go through admit(), which puts the
 * new person into the groups that groupsFor() picks for the role. `/aggregate` lists the caller's
 * households that are not closed, then adds, under each key, the rows every registered
 * aggregateParts entry gives for each of those households.
 */
package com.zalvazo.stubs

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The backend stand-in's households (net/HouseholdsApi.kt): households, members, the caller's
 * identity, details and preferences, avatars, invites, the assistant's name, safe mode, date of
 * birth, the storage and model connections, groups, leaving and closing; and `/aggregate`
 * (net/AggregateApi.kt), which other areas fill through [aggregateParts].
 */
fun Backend.householdRoutes() {
    route("GET", "/households") {
        backend.households.values.mapNotNull { household ->
            household.personOf(me.id)?.let { person ->
                obj(
                    "id" to household.id,
                    "name" to household.name,
                    "role" to person.role,
                    "closed_at" to household.closedAt,
                    "closed_by" to household.closedBy,
                    "is_personal" to household.personal,
                )
            }
        }.let(::element)
    }

    route("POST", "/households") {
        val household = backend.found(string("name").trim(), string("timezone"), me)
        if (me.timezone == null) me.timezone = household.timezone
        obj("id" to household.id, "name" to household.name)
    }

    route("POST", "/households/join") {
        val (household, invitation) = backend.openInvitation(string("code").trim()) ?: fail(404, "that invitation code is not valid")
        if (household.personOf(me.id) != null) fail(409, "you are already in this household")
        backend.join(household, invitation, me)
        obj("household_id" to household.id, "role" to invitation.role)
    }

    route("GET", "/households/{h}/members") {
        household().people.values.filter { it.accountId != null }.map { person ->
            obj(
                "account_id" to person.accountId,
                "role" to person.role,
                "name" to person.name,
                "person_id" to person.id,
                "safe_mode" to person.safeMode,
                "is_minor" to isMinor(person.dateOfBirth),
                "avatar" to avatar(person),
            )
        }.let(::element)
    }

    route("GET", "/households/{h}/me") {
        val household = household()
        val person = myself(household)
        obj(
            "account_id" to me.id,
            "person_id" to person.id,
            "name" to person.name,
            "role" to person.role,
            "safe_mode" to person.safeMode,
            "capabilities" to household.capabilitiesOf(person),
            "onboarded" to person.onboarded,
            "details" to (person.details ?: obj()),
            "account_details" to me.details,
            "avatar" to avatar(person),
        )
    }

    route("PUT", "/households/{h}/persons/{p}/avatar") {
        val person = personToChange()
        person.avatarAssetId = string("asset_id")
        obj("person_id" to person.id, "avatar" to avatar(person))
    }

    route("DELETE", "/households/{h}/persons/{p}/avatar") {
        val person = personToChange()
        person.avatarAssetId = null
        obj("person_id" to person.id, "avatar" to null)
    }

    route("PUT", "/households/{h}/me/details") {
        val person = myself(household())
        person.details = body
        body
    }

    route("GET", "/me/details") { me.details ?: obj() }

    route("PUT", "/me/details") {
        me.details = body
        body
    }

    route("GET", "/me/preferences") { preferences(me) }

    route("PUT", "/me/preferences") {
        val chosen = stringOrNull("default_household_id")
        if (chosen != null && backend.households[chosen]?.personOf(me.id) == null) fail(404, "no such household")
        me.timezone = stringOrNull("timezone")
        me.defaultHouseholdId = chosen
        preferences(me)
    }

    route("PUT", "/households/{h}/me/onboarded") {
        val person = myself(household())
        person.onboarded = bool("onboarded")
        obj("person_id" to person.id, "onboarded" to person.onboarded)
    }

    route("POST", "/households/{h}/invites") {
        val invitation = invite()
        obj("code" to invitation.code, "role" to invitation.role, "expires_at" to invitation.expiresAt)
    }

    route("POST", "/households/{h}/invites/email") {
        val email = string("email").trim()
        if ('@' !in email) fail(422, "enter an email address")
        val invitation = invite()
        invitation.email = email
        obj("id" to invitation.id, "role" to invitation.role, "expires_at" to invitation.expiresAt, "emailed" to true)
    }

    route("GET", "/households/{h}/invites") {
        val household = household()
        require(household, INVITE)
        household.invites.values.map { invitation ->
            obj(
                "id" to invitation.id,
                "role" to invitation.role,
                "group_ids" to groupsFor(household, invitation.role).map { it.id },
                "for_a_minor" to false,
                "expires_at" to invitation.expiresAt,
                "created_at" to invitation.createdAt,
                "consumed_at" to invitation.consumedAt,
                "consumed_by" to invitation.consumedBy,
                "revoked_at" to invitation.revokedAt,
            )
        }.let(::element)
    }

    route("DELETE", "/households/{h}/invites/{i}") {
        val household = household()
        require(household, INVITE)
        val invitation = household.invites[param("i")] ?: fail(404, "no such invite")
        if (invitation.consumedAt != null) fail(409, "this invite has already been used")
        if (invitation.revokedAt == null) invitation.revokedAt = backend.now()
        obj("id" to invitation.id, "revoked" to true)
    }

    route("GET", "/households/{h}/assistant-name") {
        val household = household()
        obj("household_id" to household.id, "assistant_name" to household.assistantName)
    }

    route("PUT", "/households/{h}/assistant-name") {
        val household = household()
        if (!managesSettings(myself(household))) fail(403, "only a manager can rename the assistant")
        household.assistantName = string("assistant_name").trim()
        obj("household_id" to household.id, "assistant_name" to household.assistantName)
    }

    route("PUT", "/households/{h}/persons/{p}/safe-mode") {
        val household = household()
        if (!managesSettings(myself(household))) fail(403, "only a manager can change safe mode")
        val person = household.people[param("p")] ?: fail(404, "no such person")
        person.safeMode = bool("safe_mode")
        obj("person_id" to person.id, "safe_mode" to person.safeMode)
    }

    route("PUT", "/households/{h}/persons/{p}/date-of-birth") {
        val person = personToChange()
        val date = stringOrNull("date_of_birth")
        isMinor(date) // refuses a date that does not parse
        person.dateOfBirth = date
        obj("person_id" to person.id, "is_minor" to isMinor(date))
    }

    route("GET", "/households/{h}/storage") { storage(household()) }

    route("PUT", "/households/{h}/storage") {
        val household = household()
        require(household, "storage.manage")
        val url = string("endpoint_url")
        if (!url.startsWith("https://")) fail(422, "the endpoint must be an https address")
        // The secret is kept but never sent back.
        household.storage = obj(
            "provider" to string("provider"), "endpoint_url" to url, "bucket" to string("bucket"),
            "region" to string("region"), "access_key_id" to string("access_key_id"),
            "secret_access_key" to string("secret_access_key"), "verified_at" to backend.now(),
        )
        storage(household)
    }

    route("DELETE", "/households/{h}/storage") {
        val household = household()
        require(household, "storage.manage")
        household.storage = null
        storage(household)
    }

    route("GET", "/households/{h}/model") { model(household()) }

    route("PUT", "/households/{h}/model") {
        val household = household()
        require(household, "model.manage")
        val url = string("endpoint_url")
        if (!url.startsWith("https://")) fail(422, "the endpoint must be an https address")
        household.model = obj(
            "endpoint_url" to url, "model" to string("model"), "api_key" to string("api_key"),
            "verified_at" to backend.now(),
        )
        model(household)
    }

    route("DELETE", "/households/{h}/model") {
        val household = household()
        require(household, "model.manage")
        household.model = null
        model(household)
    }

    route("DELETE", "/me/households/{h}") {
        val household = household()
        val person = myself(household)
        if (person.role == OWNER) fail(409, "the creator can't leave; close the household instead")
        household.people.remove(person.id)
        household.groups.forEach { it.members.remove(person.id) }
        if (me.defaultHouseholdId == household.id) me.defaultHouseholdId = null
        obj("left" to true)
    }

    route("GET", "/households/{h}/groups") {
        val household = household()
        household.groups.map { group ->
            obj(
                "id" to group.id,
                "slug" to group.slug,
                "label" to group.label,
                "is_seeded" to true,
                "capabilities" to group.capabilities,
                "members" to group.members.mapNotNull { household.people[it] }.map { obj("person_id" to it.id, "name" to it.name) },
            )
        }.let(::element)
    }

    route("POST", "/households/{h}/groups/{g}/members") {
        val household = household()
        require(household, MANAGE)
        val group = household.groups.firstOrNull { it.id == param("g") } ?: fail(404, "no such group")
        val person = household.people[string("person_id")] ?: fail(404, "no such person")
        group.members += person.id
        obj("group_id" to group.id, "person_id" to person.id)
    }

    route("DELETE", "/households/{h}/groups/{g}/members/{p}") {
        val household = household()
        require(household, MANAGE)
        val group = household.groups.firstOrNull { it.id == param("g") } ?: fail(404, "no such group")
        if (param("p") !in group.members) fail(404, "no such member")
        if (group.slug == CREATOR && group.members.size == 1) fail(409, "the Creator group must keep somebody in it")
        group.members.remove(param("p"))
        if (household.people.values.none { MANAGE in household.capabilitiesOf(it) }) {
            group.members += param("p")
            fail(409, "somebody has to be able to change groups")
        }
        null
    }

    route("POST", "/households/{h}/close") {
        val household = household()
        if (myself(household).role != OWNER) fail(403, "only the creator can close the household")
        if (household.closedAt == null) {
            household.closedAt = backend.now()
            household.closedBy = me.id
        }
        obj(
            "id" to household.id,
            "closed_at" to household.closedAt,
            "closed_by" to household.closedBy,
            "closed_with_a_minor" to household.people.values.any { isMinor(it.dateOfBirth) },
            "seats_ended" to household.people.values.count { it.accountId != null },
            "shares_ended" to 0,
        )
    }

    route("GET", "/aggregate") {
        val mine = backend.households.values.filter { it.personOf(me.id) != null && it.closedAt == null }
        val answer = linkedMapOf<String, JsonElement>(
            "households" to element(mine.map { household ->
                val person = myself(household)
                obj(
                    "id" to household.id,
                    "name" to household.name,
                    "role" to person.role,
                    "safe_mode" to person.safeMode,
                    "capabilities" to household.capabilitiesOf(person),
                    "is_personal" to household.personal,
                )
            }),
        )
        for ((key, part) in backend.aggregateParts) answer[key] = element(mine.flatMap { part(this, it) })
        JsonObject(answer)
    }
}

/**
 * What other areas add to `/aggregate`: for a key ("lists", "events", "threads"), the rows one of
 * the caller's households contributes, in the wire shape of that key.
 */
val Backend.aggregateParts: MutableMap<String, Call.(Household) -> List<JsonObject>>
    get() = state { AggregateParts() }.parts

class AggregateParts {
    val parts = LinkedHashMap<String, Call.(Household) -> List<JsonObject>>()
}

/** The household and unused, unexpired, unrevoked invitation a code opens, if any. */
fun Backend.openInvitation(code: String): Pair<Household, Invitation>? =
    households.values.firstNotNullOfOrNull { household ->
        household.invites.values
            .firstOrNull { it.code.equals(code, ignoreCase = true) }
            ?.takeIf { it.consumedAt == null && it.revokedAt == null && it.expiresAt > now() && household.closedAt == null }
            ?.let { household to it }
    }

/** Uses up [invitation] to bring [account] into [household]. */
fun Backend.join(household: Household, invitation: Invitation, account: Account) {
    invitation.consumedAt = now()
    invitation.consumedBy = account.id
    admit(household, account, invitation.role)
}

/** Each account's own space ("My Personal Space"), made with the account, beside the homes it shares. */
fun Backend.makePersonalSpace(account: Account) {
    found("My Personal Space", "UTC", account).personal = true
}

/** A new household with its seeded groups, [owner] its creator. */
private fun Backend.found(name: String, timezone: String, owner: Account): Household {
    val household = Household(newId(), name, timezone, now())
    seedGroups(household, this)
    households[household.id] = household
    admit(household, owner, OWNER)
    return household
}

private fun Backend.admit(household: Household, account: Account, role: String) {
    val person = Person(newId(), account.id, role, account.displayName)
    household.people[person.id] = person
    groupsFor(household, role).forEach { it.members += person.id }
}

private const val OWNER = "owner"
private const val CREATOR = "creator"
private const val INVITE = "people.invite"
private const val MANAGE = "groups.manage"
private val ROLES = listOf("adult", "member", "viewer", "guest")

/** Every capability this server knows, the keys the app has words for. */
private val ALL = listOf(
    "people.read", "people.invite", "calendar.read", "calendar.manage", "calendar.share", "places.read",
    "places.manage", "photos.read", "photos.write", "photos.delete", "lists.read", "lists.write", "lists.share",
    "journal.read", "journal.manage", "people.remember", "notes.read_others", "storage.manage", "model.manage",
    "money.spend", "skills.author", "devices.control", "food.manage", "files.read", "comms.send",
    "receipts.read", "receipts.write", MANAGE,
)
private val READ = listOf("people.read", "calendar.read", "places.read", "photos.read", "lists.read", "receipts.read")
private val EVERYDAY = READ + listOf("calendar.manage", "photos.write", "lists.write", "people.remember", "food.manage", "receipts.write")

internal fun seedGroups(household: Household, backend: Backend) {
    household.groups += Group(backend.newId(), CREATOR, "Creator", ALL)
    household.groups += Group(backend.newId(), "adults", "Managers", ALL - MANAGE)
    household.groups += Group(backend.newId(), "everyone", "Everyone", EVERYDAY)
    household.groups += Group(backend.newId(), "viewers", "Viewers", READ)
}

/** The seeded groups a new person with [role] starts in. */
private fun groupsFor(household: Household, role: String): List<Group> {
    val slugs = when (role) {
        OWNER -> listOf(CREATOR, "everyone")
        "adult" -> listOf("adults", "everyone")
        "member" -> listOf("everyone")
        else -> listOf("viewers")
    }
    return household.groups.filter { it.slug in slugs }
}

/** Owners and adults manage household settings. */
private fun managesSettings(person: Person) = person.role == OWNER || person.role == "adult"

/** Mints an invitation for the role asked for (a member when none is). */
private fun Call.invite(): Invitation {
    val household = household()
    require(household, INVITE)
    val role = stringOrNull("role") ?: "member"
    if (role !in ROLES) fail(422, "an invite can't be for the role $role")
    val now = backend.now()
    val invitation = Invitation(backend.newId(), backend.newCode(), role, now, now.plus(Duration.ofDays(7)))
    household.invites[invitation.id] = invitation
    return invitation
}

/** The person `{p}` names, when it is the caller or the caller manages the household. */
private fun Call.personToChange(): Person {
    val household = household()
    val person = household.people[param("p")] ?: fail(404, "no such person")
    if (person.accountId != me.id && !managesSettings(myself(household))) fail(403, "you can't change this person")
    return person
}

private fun Call.avatar(person: Person): JsonObject? = person.avatarAssetId?.let {
    obj("asset_id" to it, "url" to "${backend.origin}/households/${param("h")}/assets/$it/content?variant=square")
}

private fun preferences(account: Account) =
    obj("timezone" to account.timezone, "default_household_id" to account.defaultHouseholdId)

private fun Call.storage(household: Household): JsonObject {
    val stored = household.storage
    return obj(
        "configured" to (stored != null),
        "verified" to (stored != null),
        "is_operator" to (myself(household).role == OWNER),
        "provider" to stored?.get("provider"),
        "endpoint_url" to stored?.get("endpoint_url"),
        "bucket" to stored?.get("bucket"),
        "region" to stored?.get("region"),
        "access_key_id" to stored?.get("access_key_id"),
        "verified_at" to stored?.get("verified_at"),
    )
}

private fun model(household: Household): JsonObject {
    val stored = household.model
    return obj(
        "configured" to (stored != null),
        "verified" to (stored != null),
        "is_managed" to (stored == null),
        "endpoint_url" to stored?.get("endpoint_url"),
        "model" to stored?.get("model"),
        "verified_at" to stored?.get("verified_at"),
    )
}

/** Whether someone born on [date] (ISO yyyy-mm-dd, or null) is under 18 today; 422 for a date that does not parse. */
private fun Call.isMinor(date: String?): Boolean {
    val born = try {
        date?.let(LocalDate::parse) ?: return false
    } catch (e: DateTimeParseException) {
        fail(422, "date_of_birth must be a date like 2010-04-30")
    }
    return born.plusYears(18) > LocalDate.ofInstant(backend.now(), ZoneOffset.UTC)
}
