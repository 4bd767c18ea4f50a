package com.zalvazo.screens

import com.zalvazo.net.HouseholdPerson
import com.zalvazo.net.PersonFact

/** The Others tab's people and their facts; [things] may be absent. */
data class OthersContent(
    val people: List<HouseholdPerson>,
    val things: List<PersonFact>?,
)
