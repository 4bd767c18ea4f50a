package com.zalvazo.screens

import com.zalvazo.net.PersonDetails

/**
 * What is wrong with one field, as a message for the caseworker.
 */
data class PersonDetailsProblem(val field: PersonDetails.Field, val message: String)
