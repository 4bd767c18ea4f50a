package com.zalvazo.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * The backend stand-in's threads and the Home tab's weather: a household's threads (net/ChatApi.kt:
 * list, open, mode, title, visibility, delete, read cursor, subthreads, `/aggregate/threads`), the
 * lists linked to a thread (net/ThreadListsApi.kt), filing a thread under a category
 * (ThreadCategoriesApi.move; the categories are ConfigurationRoutes'), and the weather read from the
 * household address ConfigurationRoutes keeps. Messages live in the shared [Household.messages] log.
 *
 * A private thread is seen only by its members; a public one by everyone in the household. There is
 * no weather service here: a household with an address gets a plain stand-in reading computed from
 * the address, one without gets `address_missing`.
 */
fun Backend.threadRoutes() {
    aggregateParts["threads"] = { household ->
        val person = myself(household)
        backend.threadsOf(household, person).map { thread ->
            obj(
                "id" to thread.id,
                "household_id" to household.id,
                "household" to household.name,
                "title" to thread.title,
                "kind" to thread.kind,
                "updated_at" to thread.updatedAt,
                "unread" to thread.unread(household, person),
            )
        }
    }

    // The household websocket (net/HouseholdSocket.kt); the token comes in its first frame.
    route("GET", "/households/{h}/socket", authenticated = false) { backend.socket(param("h")) }

    route("GET", "/households/{h}/threads") {
        val household = household()
        val person = myself(household)
        backend.threadsOf(household, person).map { it.summary(household, person) }.let(::element)
    }

    route("GET", "/aggregate/threads") {
        val wanted = request.requestUrl?.queryParameterValues("household_id")?.filterNotNull().orEmpty()
        val homes = backend.households.values.filter {
            it.personOf(me.id) != null && it.closedAt == null && (wanted.isEmpty() || it.id in wanted)
        }
        val rows = homes.flatMap { household ->
            val person = myself(household)
            backend.threadsOf(household, person).map { thread ->
                JsonObject(
                    thread.summary(household, person) +
                        mapOf("household_id" to element(household.id), "household" to element(household.name)),
                )
            }
        }.sortedByDescending { it.string("updated_at") }
        obj(
            "households" to homes.map { obj("id" to it.id, "name" to it.name, "role" to myself(it).role) },
            "truncated" to (rows.size > COMBINED_LIMIT),
            "threads" to rows.take(COMBINED_LIMIT),
        )
    }

    route("POST", "/households/{h}/threads") {
        val household = household()
        val person = myself(household)
        val kind = string("kind")
        val visibility = stringOrNull("visibility") ?: if (kind == "direct") PRIVATE else PUBLIC
        val thread = backend.newThread(household, person, kind, stringOrNull("title"), string("bobby_mode"), visibility)
        thread.json(household, person)
    }

    route("PATCH", "/households/{h}/threads/{t}") {
        val (household, thread) = managed()
        thread.bobbyMode = mode(string("bobby_mode"))
        thread.updatedAt = backend.now()
        thread.json(household, myself(household))
    }

    route("PUT", "/households/{h}/threads/{t}/title") {
        val (household, thread) = managed()
        thread.title = stringOrNull("title")?.trim()
        thread.updatedAt = backend.now()
        thread.json(household, myself(household))
    }

    route("PUT", "/households/{h}/threads/{t}/visibility") {
        val (household, thread) = managed()
        val visibility = string("visibility")
        if (visibility != PUBLIC && visibility != PRIVATE) fail(422, "visibility must be public or private")
        thread.visibility = visibility
        thread.updatedAt = backend.now()
        thread.json(household, myself(household))
    }

    route("DELETE", "/households/{h}/threads/{t}") {
        val (household, thread) = managed()
        val gone = backend.threadsState.threads.values.filter { it.id == thread.id || it.parentThreadId == thread.id }
        gone.forEach {
            backend.threadsState.threads.remove(it.id)
            household.messages.remove(it.id)
        }
        null
    }

    route("POST", "/households/{h}/threads/{t}/read") {
        val (household, thread) = seen()
        val person = myself(household)
        val seq = (body["last_read_seq"] as? JsonPrimitive)?.intOrNull ?: fail(422, "last_read_seq is required")
        thread.readSeq[person.id] = maxOf(thread.readSeq[person.id] ?: 0, seq)
        null
    }

    route("GET", "/households/{h}/threads/{t}/subthreads") {
        val (household, parent) = seen()
        val person = myself(household)
        backend.threadsState.threads.values
            .filter { it.parentThreadId == parent.id && it.visibleTo(person) }
            .map { it.subthreadRow(household, person) }
            .let(::element)
    }

    route("POST", "/households/{h}/threads/{t}/subthreads") {
        val (household, parent) = seen()
        val person = myself(household)
        val starter = stringOrNull("starter_message_id")
        if (starter != null && household.messages[parent.id].orEmpty().none { it.string("id") == starter }) {
            fail(404, "no such message")
        }
        val thread = backend.newThread(household, person, parent.kind, stringOrNull("title"), parent.bobbyMode, parent.visibility)
        thread.parentThreadId = parent.id
        thread.starterMessageId = starter
        thread.members += parent.members
        thread.json(household, person)
    }

    route("PUT", "/households/{h}/threads/{t}/category") {
        val (household, thread) = managed()
        val category = stringOrNull("category_id")
        if (category != null && backend.configuration(household).categories.none { it.id == category }) fail(404, "no such category")
        thread.categoryId = category
        obj("category_id" to category)
    }

    // -- Lists linked to a thread -----------------------------------------------------------

    route("GET", "/households/{h}/threads/{t}/lists") {
        val (household, thread) = seen()
        linkedPage(household, thread)
    }

    route("POST", "/households/{h}/threads/{t}/lists") {
        val (household, thread) = seen()
        require(household, "lists.write")
        val list = backend.listsState.lists[string("list_id")]?.takeIf { it.householdId == household.id }
            ?: fail(404, "no such list")
        thread.lists += list.id
        linkedPage(household, thread)
    }

    route("DELETE", "/households/{h}/threads/{t}/lists/{l}") {
        val (household, thread) = seen()
        require(household, "lists.write")
        if (!thread.lists.remove(param("l"))) fail(404, "that list is not linked to this thread")
        null
    }

    // -- Weather --------------------------------------------------------------------------

    route("GET", "/households/{h}/weather") {
        val household = household()
        val address = backend.configuration(household).address
        val place = listOf("locality", "region", "country").firstNotNullOfOrNull { key ->
            address?.string(key)?.takeIf { it.isNotBlank() }
        }
        if (place == null) {
            obj("status" to "unavailable", "reason" to "address_missing")
        } else {
            val now = backend.now()
            // The stand-in reading: a temperature and a condition drawn from the address text.
            val seed = Math.floorMod(place.lowercase().hashCode(), 1000)
            obj(
                "status" to "available",
                "provider" to "stand-in",
                "locality" to (address?.string("locality") ?: place),
                "observed_at" to now,
                "fetched_at" to now,
                "expires_at" to now.plusSeconds(WEATHER_LIFETIME_SECONDS),
                "temperature_c" to (seed % 30) - 2 + (seed % 10) / 10.0,
                "condition_code" to CONDITIONS[seed % CONDITIONS.size],
                "daylight" to true,
            )
        }
    }
}

/** What the threads area keeps: every household's threads. */
class ThreadsState {
    val threads = LinkedHashMap<String, ChatThreadRow>()
}

val Backend.threadsState: ThreadsState get() = state { ThreadsState() }

class ChatThreadRow(
    val id: String,
    val householdId: String,
    val kind: String,
    var title: String?,
    var bobbyMode: String,
    var visibility: String,
    val createdBy: String,
    val createdAt: Instant,
) {
    var updatedAt: Instant = createdAt
    var categoryId: String? = null
    var parentThreadId: String? = null
    var starterMessageId: String? = null

    /** The person ids a private thread is shown to. */
    val members = linkedSetOf<String>()

    /** Each person's last read seq. */
    val readSeq = HashMap<String, Int>()

    /** The ids of the household lists linked to this thread. */
    val lists = linkedSetOf<String>()

    fun visibleTo(person: Person): Boolean = visibility != PRIVATE || person.id in members
}

/** The [household] threads (not subthreads) [person] may see, latest first. */
fun Backend.threadsOf(household: Household, person: Person): List<ChatThreadRow> =
    threadsState.threads.values
        .filter { it.householdId == household.id && it.parentThreadId == null && it.visibleTo(person) }
        .sortedByDescending { it.updatedAt }

/** The thread the `{t}` segment names in the `{h}` household, when the caller may see it. */
fun Call.thread(household: Household): ChatThreadRow =
    backend.threadsState.threads[param("t")]
        ?.takeIf { it.householdId == household.id && it.visibleTo(myself(household)) }
        ?: fail(404, "no such thread")

private const val PUBLIC = "public"
private const val PRIVATE = "private"
private const val COMBINED_LIMIT = 200
private const val WEATHER_LIFETIME_SECONDS = 600L
private val MODES = listOf("automatic", "mentioned", "out")
private val CONDITIONS = listOf("Clear", "MostlyClear", "PartlyCloudy", "Cloudy", "Drizzle", "Rain", "Snow", "Foggy")

private fun mode(value: String): String = value.takeIf { it in MODES } ?: fail(422, "bobby_mode must be one of $MODES")

private fun Backend.newThread(
    household: Household,
    person: Person,
    kind: String,
    title: String?,
    mode: String,
    visibility: String,
): ChatThreadRow {
    if (visibility != PUBLIC && visibility != PRIVATE) fail(422, "visibility must be public or private")
    val thread = ChatThreadRow(newId(), household.id, kind, title?.trim(), mode(mode), visibility, person.id, now())
    thread.members += person.id
    threadsState.threads[thread.id] = thread
    return thread
}

/** The creator of a thread or of the household may change it. */
private fun canManage(household: Household, person: Person, thread: ChatThreadRow? = null): Boolean =
    thread?.createdBy == person.id || "groups.manage" in household.capabilitiesOf(person)

private fun Call.seen(): Pair<Household, ChatThreadRow> {
    val household = household()
    return household to thread(household)
}

private fun Call.managed(): Pair<Household, ChatThreadRow> {
    val (household, thread) = seen()
    if (!canManage(household, myself(household), thread)) fail(403, "you are not allowed to change this thread")
    return household to thread
}

private fun ChatThreadRow.unread(household: Household, person: Person): Int {
    val read = readSeq[person.id] ?: 0
    return household.messages[id].orEmpty().count { it.int("seq") > read && it.string("author_person_id") != person.id }
}

private fun ChatThreadRow.membersJson(household: Household): List<JsonObject> {
    val people = if (visibility == PRIVATE) members.mapNotNull { household.people[it] }
    else household.people.values.filter { it.accountId != null }
    return people.map { obj("person_id" to it.id, "name" to it.name) }
}

private fun ChatThreadRow.json(household: Household, person: Person) = obj(
    "id" to id,
    "kind" to kind,
    "title" to title,
    "bobby_mode" to bobbyMode,
    "created_at" to createdAt,
    "updated_at" to updatedAt,
    "category_id" to categoryId,
    "can_manage" to canManage(household, person, this),
    "parent_thread_id" to parentThreadId,
    "starter_message_id" to starterMessageId,
)

private fun ChatThreadRow.summary(household: Household, person: Person): JsonObject {
    val log = household.messages[id].orEmpty()
    val last = log.lastOrNull()
    val lastActivity = maxOf(updatedAt, last?.string("created_at")?.let(Instant::parse) ?: updatedAt)
    return JsonObject(
        json(household, person) + mapOf(
            "updated_at" to element(lastActivity),
            "unread" to element(unread(household, person)),
            "last_seq" to element(last?.int("seq") ?: 0),
            "visibility" to element(visibility),
            "members" to element(membersJson(household)),
            "last_message" to element(
                last?.let {
                    obj(
                        "seq" to it.int("seq"),
                        "author" to it.string("author"),
                        "author_person_id" to it.string("author_person_id"),
                        "preview" to it.string("body").orEmpty().take(PREVIEW_LENGTH),
                        "created_at" to it.string("created_at"),
                    )
                },
            ),
        ),
    )
}

private const val PREVIEW_LENGTH = 140

private fun ChatThreadRow.subthreadRow(household: Household, person: Person): JsonObject {
    val log = household.messages[id].orEmpty()
    val starter = household.messages[parentThreadId].orEmpty().firstOrNull { it.string("id") == starterMessageId }
    return JsonObject(
        json(household, person) + mapOf(
            "visibility" to element(visibility),
            "members" to element(membersJson(household)),
            "message_count" to element(log.size),
            "unread" to element(unread(household, person)),
            "last_seq" to element(log.lastOrNull()?.int("seq") ?: 0),
            "last_activity_at" to element(log.lastOrNull()?.string("created_at") ?: updatedAt.toString()),
            "starter" to element(starter),
        ),
    )
}

private fun Call.linkedPage(household: Household, thread: ChatThreadRow): JsonObject {
    val person = myself(household)
    val writes = "lists.write" in household.capabilitiesOf(person)
    val lists = backend.listsState.lists.values.filter { it.householdId == household.id }
    fun row(list: HouseList) = obj(
        "id" to list.id,
        "household_id" to household.id,
        "title" to list.title,
        "kind" to list.kind,
        "open_items" to list.items.count { !it.checked },
        "can_write" to writes,
        "owned_by_us" to true,
        "owner_household" to household.id,
    )
    return obj(
        "lists" to lists.filter { it.id in thread.lists }.map(::row),
        "available_lists" to lists.filter { it.id !in thread.lists }.map(::row),
        "can_link" to writes,
        "can_create" to writes,
    )
}
