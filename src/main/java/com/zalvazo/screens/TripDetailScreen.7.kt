package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.zalvazo.net.ItineraryItem
import com.zalvazo.net.TripStop
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

@Composable
private fun DayBlock(
  day: TripPlan.Day,
  tz: String,
  editing: Boolean,
  stops: StopControls,
  stay: StayControls,
  onOpenItem: (ItineraryItem) -> Unit,
  onAddToDay: (TripPlan.Day) -> Unit,
) {
  val c = LocalTheme.current
  Column(verticalArrangement = Arrangement.spacedBy(c.space.s2.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp), verticalAlignment = Alignment.Top) {
      day.number?.let {
        // Days with no number skip this label and show only the heading.
        Text("Day {n}".replace("{n}", it.toString()), style = typeStyle(TypeStep.LABEL), color = c.text2)
      }
      // The heading is built from the date and number only; the day's rows are rendered below.
      Text(
        TripDays.heading(TripDays.Day(day.date, day.number, emptyList())),
        style = typeStyle(TypeStep.LABEL), color = c.text,
      )
    }
    if (day.isEmpty) Text("Nothing planned for this day yet.", style = typeStyle(TypeStep.BODY_SM), color = c.text3)
    day.legs.forEach { item -> LegRow(item, editing) { onOpenItem(item) } }
    // Label the optional stops once, above them.
    if (day.stops.any(TripStop::isOptional)) Text("Pick one", style = typeStyle(TypeStep.CAPTION), color = c.text3)
    // Each stop receives the shared controls.
    day.stops.forEach { stop -> StopRow(stop, editing, stops) }
    day.items.forEach { item -> ItineraryRow(item, tz, editing) { onOpenItem(item) } }
    day.stay?.let { run -> StayRow(run, editing, stay) }
    // Both Offered and Working show the action, so it stays visible while work is in progress; it
    // is disabled only while editing, and NotOffered hides it.
    when (TripPlan.addToDay(day, editing)) {
      TripPlan.AddToDay.NotOffered -> Unit
      TripPlan.AddToDay.Offered, TripPlan.AddToDay.Working -> RowAction(
        "Add to this day", TripPlanText.dayHeading(day),
        enabled = !editing, onClick = { onAddToDay(day) },
      )
    }
  }
}
