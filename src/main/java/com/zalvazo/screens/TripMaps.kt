package com.zalvazo.screens

import com.zalvazo.net.TripPlace
import java.net.URLEncoder

// The maps handoff for a trip-linked place: a geo: URI naming the point and labelling
// it. Null without coordinates.
object TripMaps {
    fun uri(place: TripPlace?): String? {
        val name = place ?: return null
        val lat = name.latitude ?: return null
        val lon = name.longitude ?: return null
        // Form encoding turns spaces into '+' and escapes parentheses, so the name cannot break
        // the label's brackets.
        val label = URLEncoder.encode(name.name, "UTF-8")
        return "geo:$lat,$lon?q=$lat,$lon($label)"
    }
}
