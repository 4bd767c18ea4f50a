/*
 * Shows the onboarding step where a person can enter their own details, backed by a
 * PersonDetailsViewModel built for the given household, api and store. The model's four state
 * flows are collected into Compose state and drive the fields, the error line, the button's
 * spinner and the unavailable note. Tapping the button runs submit in a coroutine and finishes the
 * step only if the model then reports Saved. Back and the skip link both call onDone straight
 * away, without saving.
 */
package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalvazo.components.NotePanel
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.Household
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

@Composable
fun IntroduceScreen(
  household: Household,
  api: HouseholdsApi,
  store: ActiveHouseholdStore,
  /** The assistant's name, used in the copy. */
  assistantName: String?,
  onDone: () -> Unit,
) {
  // A new model is built only when household, api or store changes, and that new model also
  // restarts the load effect below, since the effect is keyed on the model.
  val model = remember(household, api, store) { PersonDetailsViewModel(household, api, store) }
  // Collecting each flow as Compose state makes the screen recompose whenever the model publishes
  // a new value.
  val state by model.state.collectAsState()
  val draft by model.draft.collectAsState()
  val failures by model.failures.collectAsState()
  val accountDetails by model.accountDetails.collectAsState()
  val scope = rememberCoroutineScope()
  // The model key makes this run once for each model built above, not on every
  // recomposition.
  LaunchedEffect(model) { model.load() }

  // Back finishes the step, the same as skipping.
  BackHandler(enabled = true) { onDone() }

  ScreenView {
    val colors = LocalTheme.current
    Column(
      verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "Introduce yourself",
        color = colors.text,
        style = typeStyle(TypeStep.DISPLAY),
      )
      Text(
        text = AssistantCopy.render(
          "{assistant} addresses everyone by name. Everything here is " +
            "optional, and you can change it later in Settings.",
          assistantName,
        ),
        color = colors.text2,
        style = typeStyle(TypeStep.BODY_SM),
      )
    }

    PersonDetailsFields(
      model,
      draft,
      failures,
      accountDetails,
    )

    // State is a delegated property, so it can't be smart-cast; copying it to a local lets the
    // is-check narrow it and reach message.
    state.let { current ->
      if (current is PersonDetailsState.Error) {
        Text(
          text = current.message,
          color = colors.danger,
          style = typeStyle(TypeStep.CAPTION),
        )
      }
    }

    PrimaryButton(
      label = "That's me",
      loading = state == PersonDetailsState.Submitting,
      onClick = {
        scope.launch {
          model.submit()
          // After submit returns, the flow's current value is read directly, so onDone runs only
          // when the submit ended in Saved; Error or Unavailable keeps the person on this screen.
          if (model.state.value == PersonDetailsState.Saved) onDone()
        }
      },
    )

    if (state == PersonDetailsState.Unavailable) {
      NotePanel(
        title = "Not switched on yet",
        body = "Saving your details is not switched on yet. " +
          "Nothing you typed has been sent anywhere.",
      )
    }

    // Skipping finishes the step without saving anything.
    Column(
      verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // The minimum height of hitMin keeps the tap target large enough to hit even though it is
      // plain text.
      Text(
        text = "Skip for now",
        modifier = Modifier.fillMaxWidth().sizeIn(minHeight = colors.hitMin.dp)
          .clickable(onClick = onDone),
        color = colors.accentText,
        style = typeStyle(TypeStep.BODY_SM),
      )
      Text(
        text = "You can fill this in whenever. Settings, then Your details.",
        color = colors.text3,
        style = typeStyle(TypeStep.CAPTION),
      )
    }
  }
}
