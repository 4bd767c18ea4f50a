package com.zalvazo.screens

/** The Bobby sub-screens. */
enum class BobbyRoute { HUB, CALENDAR, LISTS, PHOTOS, NOTIFICATIONS, RECEIPTS, TRIPS, TRACKER }
