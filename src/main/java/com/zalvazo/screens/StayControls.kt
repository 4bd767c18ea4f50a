/*
 * Bundles the amenities and remove callbacks, each taking a TripStay.
 */
package com.zalvazo.screens

import com.zalvazo.net.TripStay

internal class StayControls (public val onAmenities: Function1<TripStay, Unit>, public val onRemove: Function1<TripStay, Unit>)
