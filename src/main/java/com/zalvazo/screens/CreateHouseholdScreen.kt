/*
 * Renders the household-creation form and connects it to a view model that is kept across
 * recompositions. The view model's state, name and created flows are collected as Compose state.
 * Typing goes to onNameChange, and the button launches submit in a coroutine scope tied to this
 * composition. Once created becomes non-null, its id is passed to onCreated.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ErrorSummary
import com.zalvazo.components.PrimaryButton
import com.zalvazo.components.ScreenView
import com.zalvazo.components.TextField
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.launch

@Composable
fun CreateHouseholdScreen(api: HouseholdsApi, store: ActiveHouseholdStore, onCreated: (String) -> Unit) {
    // Keyed on api and store, so a new instance of either builds a fresh view model and drops the
    // old one's state.
    val vm = remember(api, store) { CreateHouseholdViewModel(api, store) }
    val state by vm.state.collectAsState()
    val name by vm.name.collectAsState()
    val created by vm.created.collectAsState()
    val scope = rememberCoroutineScope()

    // Hand the new household's id on once creation has succeeded.
    LaunchedEffect(created) { created?.let { onCreated(it.id) } }

    ScreenView {
        val t = LocalTheme.current
        Column(verticalArrangement = Arrangement.spacedBy(t.space.s2.dp)) {
            Text("Create a household", color = t.text, style = typeStyle(TypeStep.DISPLAY))
            Text("You become its owner and can invite the rest.", color = t.text2,
                style = typeStyle(TypeStep.BODY))
        }
        // Idle and Submitting inherit the interface's empty messages list, so only Error shows
        // anything here.
        ErrorSummary(state.messages)
        TextField("Household name", name, vm::onNameChange,
            hint = "You become its owner",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done))
        // The scope is cancelled when this screen leaves composition, which also cancels a submit
        // still running; the button shows loading only while the state is Submitting.
        PrimaryButton("Create household", onClick = { scope.launch { vm.submit() } },
            loading = state is CreateHouseholdState.Submitting)
    }
}
