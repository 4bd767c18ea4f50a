/*
 * Keeps each household's settings in a Configuration made on first access, when seedKinds adds a
 * grocery list kind and a to-do kind with a seeded due-date field. The routes switch tools, manage
 * thread categories, remembered facts, record-reading grants, the address, and list kinds with
 * their fields. Most routes check a capability with require, while category and record-grant
 * changes check the caller's role through managesSettings instead. Removing a field only marks it
 * removed: new fields still count it in their position, and ListKind.json leaves it out. The lists
 * area reads list kinds through the listType hook set at the top.
 */
package com.zalvazo.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The backend stand-in's household configuration beyond HouseholdRoutes: the assistant's tools
 * (net/ToolsApi.kt), the home's thread categories (net/ThreadCategoriesApi.kt), what the assistant
 * remembers about people (net/PersonFactsApi.kt), who may read a person's record
 * (net/RecordGrantsApi.kt), the household address (net/HouseholdAddressApi.kt), and list types
 * with their fields (net/ListsApi.kt), which the lists area reads through [ListsState.listType].
 */
fun Backend.configurationRoutes() {
    listsState.listType = { household, typeId -> configuration(household).types[typeId]?.json() }

    // -- Tools ------------------------------------------------------------

    route("GET", "/households/{h}/tools") {
        val household = household()
        require(household, GROUPS_MANAGE)
        val disabled = backend.configuration(household).disabledTools
        TOOLS.groupBy { it.group }.map { (key, tools) ->
            obj(
                "key" to key,
                "label" to tools.first().groupLabel,
                "tools" to tools.map { tool ->
                    obj(
                        "name" to tool.name,
                        "enabled" to (tool.name !in disabled),
                        "builtin" to true,
                        "connected" to tool.connected,
                        "required_capability" to tool.capability,
                        "capabilities" to listOf(tool.capability),
                        "groups" to household.groups.filter { tool.capability in it.capabilities }
                            .map { obj("id" to it.id, "slug" to it.slug, "label" to it.label) },
                    )
                },
            )
        }.let(::element)
    }

    route("PUT", "/households/{h}/tools/{tool}") {
        val household = household()
        require(household, GROUPS_MANAGE)
        val tool = TOOLS.firstOrNull { it.name == param("tool") } ?: fail(404, "no such tool")
        val enabled = bool("enabled")
        val disabled = backend.configuration(household).disabledTools
        if (enabled) disabled.remove(tool.name) else disabled.add(tool.name)
        obj("name" to tool.name, "enabled" to enabled)
    }

    // -- Thread categories --------------------------------------------------

    route("GET", "/households/{h}/thread-categories") {
        val household = household()
        obj(
            "categories" to backend.configuration(household).categories.sortedBy { it.sortOrder }.map { it.json() },
            "can_manage" to managesSettings(myself(household)),
        )
    }

    route("POST", "/households/{h}/thread-categories") {
        val categories = categoriesToChange()
        val name = string("name").trim()
        if (categories.any { it.name.equals(name, ignoreCase = true) }) fail(409, "There is already a category called $name.")
        val category = Category(backend.newId(), name, (categories.maxOfOrNull { it.sortOrder } ?: -1) + 1)
        categories += category
        category.json()
    }

    route("PATCH", "/households/{h}/thread-categories/{c}") {
        val categories = categoriesToChange()
        val category = categories.firstOrNull { it.id == param("c") } ?: fail(404, "no such category")
        stringOrNull("name")?.trim()?.let { name ->
            if (name.isEmpty()) fail(422, "name is required")
            if (categories.any { it !== category && it.name.equals(name, ignoreCase = true) }) {
                fail(409, "There is already a category called $name.")
            }
            category.name = name
        }
        (body["sort_order"] as? JsonPrimitive)?.intOrNull?.let { category.sortOrder = it }
        category.json()
    }

    route("DELETE", "/households/{h}/thread-categories/{c}") {
        val categories = categoriesToChange()
        if (!categories.removeIf { it.id == param("c") }) fail(404, "no such category")
        null
    }

    // -- What the assistant remembers about people ------------------------------

    route("GET", "/households/{h}/people") {
        val household = household()
        require(household, "people.read")
        val facts = backend.configuration(household).facts
        household.people.values.map { person ->
            obj(
                "id" to person.id,
                "name" to person.name,
                "role" to person.role,
                "has_login" to (person.accountId != null),
                "remembered" to facts.count { it.subjectPersonId == person.id },
            )
        }.let(::element)
    }

    route("GET", "/households/{h}/people/facts/unattached") {
        val household = household()
        require(household, "people.read")
        backend.configuration(household).facts.filter { it.subjectPersonId == null }.map { it.json() }.let(::element)
    }

    route("POST", "/households/{h}/people/facts/{f}/remove") { forget() }

    route("GET", "/households/{h}/people/{p}/facts") {
        val household = household()
        require(household, "people.read")
        val person = household.people[param("p")] ?: fail(404, "no such person")
        backend.configuration(household).facts.filter { it.subjectPersonId == person.id }.map { it.json() }.let(::element)
    }

    route("POST", "/households/{h}/people/{p}/facts") {
        val household = household()
        require(household, "people.remember")
        val person = household.people[param("p")] ?: fail(404, "no such person")
        val fact = Fact(backend.newId(), person.id, person.name, string("body").trim(), backend.now().toString())
        backend.configuration(household).facts += fact
        fact.json()
    }

    route("POST", "/households/{h}/people/{p}/facts/{f}/remove") { forget() }

    // -- Who may read a person's record -------------------------------------------

    route("GET", "/households/{h}/persons/{p}/record-grants") {
        val household = household()
        val subject = recordSubject(household)
        obj(
            "grantees" to backend.configuration(household).grants[subject.id].orEmpty().mapNotNull { household.people[it] }
                .map { obj("grantee_person_id" to it.id, "name" to it.name) },
        )
    }

    route("PUT", "/households/{h}/persons/{p}/record-grants") {
        val household = household()
        val subject = recordSubject(household, changing = true)
        val grantee = household.people[string("grantee_person_id")] ?: fail(404, "no such person")
        if (grantee.id == subject.id) fail(422, "a person already reads their own record")
        backend.configuration(household).grants.getOrPut(subject.id) { linkedSetOf() } += grantee.id
        obj("grantee_person_id" to grantee.id, "granted" to true)
    }

    route("DELETE", "/households/{h}/persons/{p}/record-grants/{g}") {
        val household = household()
        val subject = recordSubject(household, changing = true)
        if (backend.configuration(household).grants[subject.id]?.remove(param("g")) != true) fail(404, "no such reader")
        obj("grantee_person_id" to param("g"), "revoked" to true)
    }

    // -- The household address --------------------------------------------------

    route("GET", "/households/{h}/places") {
        val household = household()
        require(household, "places.read")
        obj("household" to backend.configuration(household).address)
    }

    route("PUT", "/households/{h}/places/household") {
        val household = household()
        require(household, "places.manage")
        val address = obj(*ADDRESS.map { key -> key to body.string(key)?.trim()?.ifEmpty { null } }.toTypedArray())
        backend.configuration(household).address = address
        obj("household" to address)
    }

    // -- List types and their fields ----------------------------------------------

    route("GET", "/households/{h}/list-types") {
        val household = household()
        require(household, "lists.read")
        backend.configuration(household).types.values.map { it.json() }.let(::element)
    }

    route("POST", "/households/{h}/list-types") {
        val household = household()
        require(household, "lists.write")
        val types = backend.configuration(household).types
        val slug = string("slug")
        if (types.values.any { it.slug == slug }) fail(409, "There is already a kind of list called ${string("label")}.")
        val type = ListKind(backend.newId(), slug, string("label").trim())
        types[type.id] = type
        type.json()
    }

    route("GET", "/households/{h}/list-types/{t}/fields") {
        val household = household()
        require(household, "lists.read")
        listKind(household).fields.map { it.json() }.let(::element)
    }

    route("POST", "/households/{h}/list-types/{t}/fields") {
        val household = household()
        require(household, "lists.write")
        val type = listKind(household)
        val kind = string("kind")
        if (kind !in FIELD_KINDS) fail(422, "a field can't be of the kind $kind")
        val slug = string("slug")
        if (type.fields.any { it.slug == slug && !it.removed }) fail(409, "This kind already has a field called ${string("label")}.")
        val options = (body["options"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        if (kind == "select" && options.isNullOrEmpty()) fail(422, "a choice needs at least one option")
        val field = Field(
            backend.newId(), type.id, slug, string("label").trim(), type.fields.size, kind, options,
            flag("required"), flag("is_private"), flag("alerts"),
        )
        type.fields += field
        field.json()
    }

    route("POST", "/households/{h}/list-types/{t}/fields/{f}/remove") {
        val household = household()
        require(household, "lists.write")
        val field = listKind(household).fields.firstOrNull { it.id == param("f") && !it.removed } ?: fail(404, "no such field")
        field.removed = true
        obj("removed" to true)
    }
}

/** What this area keeps for one household. */
class Configuration {
    val disabledTools = linkedSetOf<String>()
    val categories = mutableListOf<Category>()
    val facts = mutableListOf<Fact>()

    /** A subject's person id to the person ids who may read that subject's record. */
    val grants = HashMap<String, MutableSet<String>>()
    var address: JsonObject? = null
    val types = LinkedHashMap<String, ListKind>()
}

class ConfigurationState {
    val homes = HashMap<String, Configuration>()
}

fun Backend.configuration(household: Household): Configuration =
    state { ConfigurationState() }.homes.getOrPut(household.id) { Configuration().also { seedKinds(it) } }

/** The kinds of list every household comes with: groceries, and to-dos whose due date is the item's reminder. */
private fun Backend.seedKinds(configuration: Configuration) {
    val todo = ListKind(newId(), "todo", "To-do", seeded = true)
    todo.fields += Field(newId(), todo.id, "due", "Due", 0, "date", null, false, false, true, seeded = true, columnName = "due_at")
    listOf(ListKind(newId(), "grocery", "Groceries", seeded = true), todo).forEach { configuration.types[it.id] = it }
}

class Category(val id: String, var name: String, var sortOrder: Int) {
    fun json() = obj("id" to id, "name" to name, "sort_order" to sortOrder)
}

/** Something the assistant was told; about nobody in particular when [subjectPersonId] is null. */
class Fact(val id: String, val subjectPersonId: String?, val subject: String?, val body: String, val createdAt: String) {
    fun json() = obj("id" to id, "subject" to subject, "subject_person_id" to subjectPersonId, "body" to body, "created_at" to createdAt)
}

class ListKind(val id: String, val slug: String, val label: String, val seeded: Boolean = false) {
    val fields = mutableListOf<Field>()

    fun json() = obj(
        "id" to id, "slug" to slug, "label" to label, "is_seeded" to seeded,
        "fields" to fields.filter { !it.removed }.map { it.json() },
    )
}

class Field(
    val id: String, val typeId: String, val slug: String, val label: String, val position: Int, val kind: String,
    val options: List<String>?, val required: Boolean, val isPrivate: Boolean, val alerts: Boolean,
    /** Whether the field came with the household, and the item column (such as `due_at`) it stands for. */
    val seeded: Boolean = false, val columnName: String? = null,
) {
    var removed = false

    fun json() = obj(
        "id" to id, "list_type_id" to typeId, "slug" to slug, "label" to label, "position" to position,
        "kind" to kind, "options" to options, "required" to required, "is_private" to isPrivate,
        "alerts" to alerts, "is_seeded" to seeded, "column_name" to columnName, "removed" to removed,
    )
}

/** A tool the assistant can call, the folder it sits in, and the capability asking for it takes. */
private class Tool(val group: String, val groupLabel: String, val name: String, val capability: String, val connected: Boolean = true)

private val TOOLS = listOf(
    Tool("lists", "Lists", "read_lists", "lists.read"),
    Tool("lists", "Lists", "add_list_item", "lists.write"),
    Tool("lists", "Lists", "share_list", "lists.share"),
    Tool("calendar", "Calendar", "read_calendar", "calendar.read"),
    Tool("calendar", "Calendar", "add_event", "calendar.manage"),
    Tool("people", "People", "remember_person", "people.remember"),
    Tool("money", "Money", "pay", "money.spend", connected = false),
)

private const val GROUPS_MANAGE = "groups.manage"
private val ADDRESS = listOf("address_line1", "address_line2", "locality", "region", "postal_code", "country")
private val FIELD_KINDS = listOf("text", "number", "money", "date", "select", "person", "place", "check")

/** Owners and adults manage household settings. */
private fun managesSettings(person: Person) = person.role == "owner" || person.role == "adult"

private fun Call.flag(key: String): Boolean = (body[key] as? JsonPrimitive)?.booleanOrNull ?: false

/** The household's categories, when the caller may change them. */
private fun Call.categoriesToChange(): MutableList<Category> {
    val household = household()
    if (!managesSettings(myself(household))) fail(403, "only a manager can change this home's categories")
    return backend.configuration(household).categories
}

/** Removes the fact `{f}` from what the household remembers. */
private fun Call.forget(): JsonObject {
    val household = household()
    require(household, "people.remember")
    val facts = backend.configuration(household).facts
    val fact = facts.firstOrNull { it.id == param("f") } ?: fail(404, "no such fact")
    facts.remove(fact)
    return obj("id" to fact.id, "removed" to true)
}

/** The person `{p}` whose record is asked about: the caller's own, or any when the caller manages the household. */
private fun Call.recordSubject(household: Household, changing: Boolean = false): Person {
    val subject = household.people[param("p")] ?: fail(404, "no such person")
    val caller = myself(household)
    if (!managesSettings(caller) && (changing || subject.id != caller.id)) fail(403, "only a manager can say who reads this record")
    return subject
}

private fun Call.listKind(household: Household): ListKind =
    backend.configuration(household).types[param("t")] ?: fail(404, "no such list type")
