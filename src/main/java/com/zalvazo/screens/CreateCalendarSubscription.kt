/*
 * Suspends until the given view model's create call returns.
 */
package com.zalvazo.screens

private suspend fun createCalendarSubscription(model: CalendarSubscribeViewModel) {
    model.create()
}
