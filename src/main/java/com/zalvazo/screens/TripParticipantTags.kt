package com.zalvazo.screens

import com.zalvazo.net.TripParticipant

object TripParticipantTags {
    // The tags under a participant's name: guest and/or child. The minor marker is
    // nullable, and only an explicit true counts as a child.
    fun tags(participant: TripParticipant): List<String> = buildList {
        // Both tags can appear, guest first, and a participant with neither gets an empty list.
        if (participant.isGuest) add("guest")
        if (participant.isMinor == true) add("child")
    }
}
