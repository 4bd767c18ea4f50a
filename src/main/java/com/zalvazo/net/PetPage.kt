package com.zalvazo.net

import kotlinx.serialization.Serializable

/** A trip's pets page. */
@Serializable
data class PetPage(val pets: List<TripPet> = emptyList())
