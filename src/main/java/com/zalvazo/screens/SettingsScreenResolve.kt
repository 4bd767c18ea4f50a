package com.zalvazo.screens

/**
 * Suspends until the home view model's resolve call completes.
 */
internal suspend fun resolveHome(home: HomeViewModel) {
    home.resolve()
}
