@file:JvmName("AggregateViewModelKt")

package com.zalvazo.screens

import com.zalvazo.net.AggregateEvent
import com.zalvazo.net.AggregateHousehold
import com.zalvazo.net.CalendarEvent

/** Project a served per-household row into a feed entry, attributed to [home]. */
fun CalendarEvent.inHome(home: AggregateHousehold) = AggregateEvent(
    id = id,
    householdId = home.id,
    household = home.name,
    ownerHousehold = ownerHousehold,
    shared = !ownedByUs,
    title = title,
    startsAt = startsAt,
    endsAt = endsAt,
    allDay = allDay,
    location = location,
    canWrite = ownedByUs,
)
