/*
 * Suspends until model.deactivate returns for the given id.
 */
package com.zalvazo.screens

private suspend fun deactivateCalendarSubscription(model: CalendarSubscribeViewModel, id: String) {
    model.deactivate(id)
}
