package com.zalvazo.stubs

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The backend stand-in's alerts, reminders and notification settings (net/AlertsApi.kt), and the
 * device push token (notifications/PushNotifications.kt).
 *
 * A reminder is a list item with a due time (the lists area keeps the items); this area keeps who
 * it is for, how it repeats and whether it comes through quiet hours. Alerts are made from the
 * household's state whenever alerts or reminders are read: a reminder whose due time (or a
 * repeat of it) has passed fires once for each person it is for, and a message someone else
 * wrote in a thread a person can see alerts that person. Pushes are the delivery service's work
 * and are not sent; the preferences are kept as the app sent them.
 */
fun Backend.alertsRoutes() {
    route("GET", "/households/{h}/alerts") {
        val household = household()
        val person = myself(household)
        backend.sweep(household)
        val limit = query("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val offset = query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val mine = backend.alertsOf(household, person)
        obj(
            "items" to mine.drop(offset).take(limit).map { backend.json(it) },
            "unread_count" to mine.count { it.readAt == null },
            // Delivery to Android devices goes through the push service; Apple's is not set up here.
            "delivery" to obj("apns_configured" to false, "fcm_configured" to true),
        )
    }

    route("POST", "/households/{h}/alerts/read") {
        val household = household()
        val unread = backend.alertsOf(household, myself(household)).filter { it.readAt == null }
        unread.forEach { it.readAt = backend.now() }
        obj("read" to unread.size)
    }

    route("POST", "/households/{h}/alerts/{a}/read") {
        val alert = alert()
        if (alert.readAt == null) alert.readAt = backend.now()
        backend.json(alert)
    }

    route("POST", "/households/{h}/alerts/{a}/dismiss") {
        val alert = alert()
        alert.dismissedAt = backend.now()
        if (alert.readAt == null) alert.readAt = alert.dismissedAt
        backend.json(alert)
    }

    route("GET", "/households/{h}/me/notification-prefs") {
        val household = household()
        backend.prefsOf(household, myself(household))
    }

    route("PUT", "/households/{h}/me/notification-prefs") {
        val household = household()
        val start = stringOrNull("quiet_hours_start")
        val end = stringOrNull("quiet_hours_end")
        if ((start == null) != (end == null) || listOfNotNull(start, end).any { !CLOCK.matches(it) }) {
            fail(422, "Quiet hours need both a start and an end time (HH:MM), or neither.")
        }
        val prefs = obj(
            "enabled" to bool("enabled"),
            "new_message" to bool("new_message"),
            "invite" to bool("invite"),
            "reminders" to bool("reminders"),
            "quiet_hours_start" to start,
            "quiet_hours_end" to end,
            "show_message_previews" to ((body["show_message_previews"] as? JsonPrimitive)?.booleanOrNull ?: true),
        )
        backend.alerts.prefs[key(household, myself(household))] = prefs
        prefs
    }

    route("GET", "/households/{h}/reminders") {
        val household = household()
        require(household, "lists.read")
        backend.sweep(household)
        val person = myself(household)
        obj("items" to backend.reminderItems(household).map { (list, item) -> backend.reminder(household, list, item, person) })
    }

    route("GET", "/households/{h}/reminders/{i}") {
        val household = household()
        require(household, "lists.read")
        val (list, item) = backend.reminderItem(household, param("i"))
        backend.reminder(household, list, item, myself(household))
    }

    route("PATCH", "/households/{h}/reminders/{i}") {
        val household = household()
        require(household, "lists.write")
        val person = myself(household)
        val (list, item) = backend.reminderItem(household, param("i"))
        val rule = backend.ruleOf(item)
        val audience = body["audience"] as? JsonObject ?: fail(422, "audience is required")
        val kind = audience.string("kind")
        val groupId = audience.string("id")
        when (kind) {
            "subscribers" -> Unit
            "group", "household" -> {
                if (kind != rule.audienceKind || groupId != rule.groupId) require(household, "groups.manage")
                if (kind == "group" && household.groups.none { it.id == groupId }) fail(422, "no such group")
            }
            else -> fail(422, "audience.kind must be subscribers, group or household")
        }
        val subscribers = (body["subscribers"] as? JsonArray ?: fail(422, "subscribers is required"))
            .map { (it as? JsonPrimitive)?.contentOrNull ?: fail(422, "subscribers are person ids") }
        if (subscribers.any { it !in household.people }) fail(422, "a subscriber is not in this household")
        val dueAt = stringOrNull("due_at")?.let {
            runCatching { Instant.parse(it) }.getOrNull() ?: fail(422, "due_at is not a time")
        }
        val recurrence = body["recurrence"] as? JsonObject
        if (recurrence != null) {
            if (dueAt == null) fail(422, "A repeating reminder needs a due time.")
            validRule(recurrence)
        }
        if (dueAt != instantOf(item)) rule.firedThrough = null
        item.dueAt = dueAt?.toString()
        rule.recurrence = recurrence
        rule.audienceKind = kind
        rule.groupId = if (kind == "group") groupId else null
        rule.subscribers.clear()
        rule.subscribers += subscribers
        rule.optedOut.removeAll(subscribers.toSet())
        rule.bypassQuietHours = (body["bypass_quiet_hours"] as? JsonPrimitive)?.booleanOrNull ?: false
        backend.reminder(household, list, item, person)
    }

    route("GET", "/households/{h}/lists/{l}/items/{i}/subscribers") {
        val household = household()
        require(household, "lists.read")
        val (_, item) = backend.reminderItem(household, param("i"), param("l"))
        backend.recipients(household, backend.ruleOf(item)).map { subscriber(it) }.let(::element)
    }

    route("PUT", "/households/{h}/lists/{l}/items/{i}/subscribers/{p}") { subscribe(true) }
    route("DELETE", "/households/{h}/lists/{l}/items/{i}/subscribers/{p}") { subscribe(false) }

    route("PUT", "/me/devices/{d}/push-token") {
        val device = me.devices[param("d")] ?: fail(404, "no such device")
        val token = string("token")
        if (string("platform") != device.platform) fail(422, "this token is for another platform")
        device.pushToken = token
        obj("device_id" to device.id, "push_token" to token)
    }
}

private val CLOCK = Regex("^(?:[01][0-9]|2[0-3]):[0-5][0-9]$")

/** What this area keeps, besides the list items themselves. */
class AlertsState {
    val alerts = mutableListOf<Alert>()

    /** Each reminder's rule, by list item id. */
    val rules = HashMap<String, ReminderRule>()

    /** Each person's notification preferences in a household, by "household/person". */
    val prefs = HashMap<String, JsonObject>()

    /** The messages already alerted, as "person/message". */
    val noticed = HashSet<String>()
}

val Backend.alerts: AlertsState get() = state { AlertsState() }

class Alert(
    val id: String,
    val householdId: String,
    val personId: String,
    val kind: String,
    val subjectId: String,
    val listId: String?,
    val createdAt: Instant,
    val occursAt: Instant?,
    val details: JsonObject,
) {
    var readAt: Instant? = null
    var dismissedAt: Instant? = null
}

/** Who a reminder is for and how it repeats. */
class ReminderRule(creator: String) {
    var recurrence: JsonObject? = null
    var audienceKind: String = "subscribers"
    var groupId: String? = null
    val subscribers = linkedSetOf(creator)

    /** People who stopped this reminder for themselves though its group or household reaches them. */
    val optedOut = linkedSetOf<String>()
    var bypassQuietHours = false

    /** The last occurrence that fired, so each fires once. */
    var firedThrough: Instant? = null
}

private fun key(household: Household, person: Person) = "${household.id}/${person.id}"

private fun Backend.prefsOf(household: Household, person: Person): JsonObject =
    alerts.prefs[key(household, person)] ?: obj(
        "enabled" to true, "new_message" to true, "invite" to true, "reminders" to true,
        "quiet_hours_start" to null, "quiet_hours_end" to null, "show_message_previews" to true,
    )

private fun Backend.alertsOf(household: Household, person: Person): List<Alert> =
    alerts.alerts.filter { it.householdId == household.id && it.personId == person.id && it.dismissedAt == null }
        .sortedByDescending { it.createdAt }

private fun Call.alert(): Alert {
    val household = household()
    val person = myself(household)
    return backend.alerts.alerts.firstOrNull { it.id == param("a") && it.householdId == household.id && it.personId == person.id }
        ?: fail(404, "no such alert")
}

private fun Backend.json(alert: Alert): JsonObject {
    val gone = when (alert.kind) {
        "reminder" -> listsState.lists[alert.listId]?.items?.none { it.id == alert.subjectId } ?: true
        else -> alert.subjectId !in threadsState.threads
    }
    return JsonObject(
        alert.details + obj(
            "id" to alert.id,
            "kind" to alert.kind,
            "subject_id" to alert.subjectId,
            "list_id" to alert.listId,
            "created_at" to alert.createdAt,
            "fired_at" to alert.createdAt,
            "occurs_at" to alert.occursAt,
            "read_at" to alert.readAt,
            "dismissed_at" to alert.dismissedAt,
            "gone" to gone,
        ),
    )
}

private fun Backend.ruleOf(item: ListEntry): ReminderRule = alerts.rules.getOrPut(item.id) { ReminderRule(item.addedBy) }

/** Every open list item of [household] with a due time: the household's reminders. */
private fun Backend.reminderItems(household: Household): List<Pair<HouseList, ListEntry>> =
    listsState.lists.values.filter { it.householdId == household.id }
        .flatMap { list -> list.items.filter { it.dueAt != null && !it.checked }.map { list to it } }
        .sortedBy { (_, item) -> item.dueAt }

private fun Backend.reminderItem(household: Household, itemId: String, listId: String? = null): Pair<HouseList, ListEntry> =
    listsState.lists.values.filter { it.householdId == household.id && (listId == null || it.id == listId) }
        .firstNotNullOfOrNull { list -> list.items.firstOrNull { it.id == itemId }?.let { list to it } }
        ?: fail(404, "no such reminder")

/** The people a reminder reaches now. */
private fun Backend.recipients(household: Household, rule: ReminderRule): List<Person> {
    val people = household.people.values.filter { it.accountId != null }
    return when (rule.audienceKind) {
        "household" -> people
        "group" -> people.filter { person -> household.groups.any { it.id == rule.groupId && person.id in it.members } }
        else -> people.filter { it.id in rule.subscribers }
    }.filter { it.id !in rule.optedOut }
}

private fun Backend.reminder(household: Household, list: HouseList, item: ListEntry, person: Person): JsonObject {
    val rule = ruleOf(item)
    val capabilities = household.capabilitiesOf(person)
    val recipients = recipients(household, rule)
    return JsonObject(
        repeats(household, item) + obj(
            "id" to item.id,
            "list_id" to list.id,
            "list_title" to list.title,
            "body" to item.body,
            "due_at" to item.dueAt,
            "audience" to obj("kind" to rule.audienceKind, "id" to rule.groupId),
            "audience_label" to household.groups.firstOrNull { it.id == rule.groupId }?.label,
            "subscribers" to rule.subscribers.mapNotNull { household.people[it] }.map { subscriber(it) },
            "subscribed" to (person in recipients),
            "checked" to item.checked,
            "may_edit" to ("lists.write" in capabilities),
            "may_address" to ("groups.manage" in capabilities),
        ),
    )
}

/** How [item]'s reminder repeats and whether it comes through quiet hours, as the reminder and the list item both carry it. */
fun Backend.repeats(household: Household, item: ListEntry): JsonObject {
    // Read without storing a rule, so reading a list leaves the reminders as they were.
    val rule = alerts.rules[item.id] ?: ReminderRule(item.addedBy)
    val next = rule.recurrence?.let { repeat -> instantOf(item)?.let { occurrences(it, repeat, zoneOf(household)).firstOrNull { at -> at >= now() } } }
    return obj("recurrence" to rule.recurrence, "next_occurrence_at" to next, "bypass_quiet_hours" to rule.bypassQuietHours)
}

private fun subscriber(person: Person) = obj("person_id" to person.id, "name" to person.name)

/** A person changes whether a reminder reaches them; changing someone else's needs lists.write. */
private fun Call.subscribe(on: Boolean): JsonObject {
    val household = household()
    val caller = myself(household)
    val person = household.people[param("p")] ?: fail(404, "no such person")
    if (person.id != caller.id) require(household, "lists.write")
    val (_, item) = backend.reminderItem(household, param("i"), param("l"))
    val rule = backend.ruleOf(item)
    if (on) {
        rule.optedOut -= person.id
        if (rule.audienceKind == "subscribers") rule.subscribers += person.id
    } else {
        rule.subscribers -= person.id
        rule.optedOut += person.id
    }
    return obj("person_id" to person.id, "subscribed" to on)
}

private fun validRule(rule: JsonObject) {
    val interval = (rule["interval"] as? JsonPrimitive)?.intOrNull ?: fail(422, "recurrence.interval is required")
    if (interval !in 1..365) fail(422, "recurrence.interval must be 1 to 365")
    val count = (rule["count"] as? JsonPrimitive)?.intOrNull
    val until = rule.string("until")
    if (count != null && until != null) fail(422, "Choose an end date or an occurrence count, not both.")
    if (count != null && count !in 1..10_000) fail(422, "recurrence.count must be 1 to 10000")
    if (until != null && runCatching { LocalDate.parse(until) }.isFailure) fail(422, "recurrence.until is not a date")
    when (rule.string("frequency")) {
        "daily" -> Unit
        "weekly" -> if (weekdays(rule).let { days -> days.isEmpty() || days.any { it !in 1..7 } }) fail(422, "A weekly reminder needs weekdays 1 to 7.")
        "monthly" -> if ((rule["month_day"] as? JsonPrimitive)?.intOrNull !in 1..31) fail(422, "A monthly reminder needs a day of the month.")
        else -> fail(422, "recurrence.frequency must be daily, weekly or monthly")
    }
}

private fun weekdays(rule: JsonObject): Set<Int> =
    (rule["weekdays"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }?.toSet().orEmpty()

private fun instantOf(item: ListEntry): Instant? = item.dueAt?.let { runCatching { Instant.parse(it) }.getOrNull() }

private fun zoneOf(household: Household): ZoneId = runCatching { ZoneId.of(household.timezone) }.getOrDefault(ZoneId.of("UTC"))

/** A reminder's times from its due time on, in the household's clock, as its rule repeats them. */
private fun occurrences(due: Instant, rule: JsonObject?, zone: ZoneId): Sequence<Instant> {
    if (rule == null) return sequenceOf(due)
    val start = due.atZone(zone)
    val interval = (rule["interval"] as? JsonPrimitive)?.intOrNull?.coerceAtLeast(1)?.toLong() ?: 1L
    val times: Sequence<ZonedDateTime> = when (rule.string("frequency")) {
        "weekly" -> {
            val days = weekdays(rule)
            val firstWeek = start.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toLocalDate()
            generateSequence(start) { it.plusDays(1) }.filter { day ->
                day.dayOfWeek.value in days &&
                    ChronoUnit.WEEKS.between(firstWeek, day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toLocalDate()) % interval == 0L
            }
        }
        "monthly" -> {
            val day = (rule["month_day"] as? JsonPrimitive)?.intOrNull ?: start.dayOfMonth
            generateSequence(0L) { it + interval }
                .map { start.plusMonths(it).let { month -> month.withDayOfMonth(minOf(day, month.toLocalDate().lengthOfMonth())) } }
                .filter { it >= start }
        }
        else -> generateSequence(start) { it.plusDays(interval) }
    }
    val until = rule.string("until")?.let(LocalDate::parse)
    val count = (rule["count"] as? JsonPrimitive)?.intOrNull
    val bounded = times.takeWhile { until == null || !it.toLocalDate().isAfter(until) }
    return (if (count != null) bounded.take(count) else bounded).map { it.toInstant() }
}

/** Makes the alerts the household's state calls for now. */
private fun Backend.sweep(household: Household) {
    val now = now()
    for ((list, item) in reminderItems(household)) {
        val rule = ruleOf(item)
        val due = instantOf(item) ?: continue
        val fired = rule.firedThrough
        val latest = occurrences(due, rule.recurrence, zoneOf(household))
            .takeWhile { it <= now }.filter { fired == null || it > fired }.lastOrNull() ?: continue
        rule.firedThrough = latest
        val recipients = recipients(household, rule)
        for (person in recipients) {
            alerts.alerts += Alert(
                newId(), household.id, person.id, "reminder", item.id, list.id, now, latest,
                obj(
                    "label" to item.body,
                    "subject_title" to item.body,
                    "list_title" to list.title,
                    "body" to item.note,
                    "addressed_to" to obj("kind" to rule.audienceKind, "id" to rule.groupId),
                    "audience_label" to household.groups.firstOrNull { it.id == rule.groupId }?.label,
                    "recipients" to recipients.map { it.name ?: "Someone" },
                ),
            )
        }
    }
    val people = household.people.values.filter { it.accountId != null }
    for ((threadId, log) in household.messages) {
        val thread = threadsState.threads[threadId] ?: continue
        for (message in log) {
            val author = message.string("author_person_id") ?: continue
            for (person in people) {
                if (person.id == author || !thread.visibleTo(person) || !alerts.noticed.add("${person.id}/${message.string("id")}")) continue
                val hidden = (prefsOf(household, person)["show_message_previews"] as? JsonPrimitive)?.booleanOrNull == false
                alerts.alerts += Alert(
                    newId(), household.id, person.id, "new_message", threadId, null,
                    message.string("created_at")?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: now, null,
                    obj(
                        "label" to (thread.title ?: "Conversation"),
                        "subject_title" to thread.title,
                        "subject_kind" to thread.kind,
                        "parent_thread_id" to thread.parentThreadId,
                        "body" to if (hidden) null else message.string("body"),
                        "body_hidden" to hidden,
                        "author_kind" to "person",
                        "author_name" to (household.people[author]?.name ?: message.string("author")),
                        "addressed_to" to obj("kind" to "thread", "id" to threadId),
                    ),
                )
            }
        }
    }
}
