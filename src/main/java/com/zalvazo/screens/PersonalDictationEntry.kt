/*
 * Finds the personal household and a chat thread in it, then builds a ConversationViewModel with
 * beginDictation set. A LaunchedEffect keyed on availability does this setup. Until a view model
 * exists, a placeholder shows a Back button and either a progress line or the stored problem text.
 * After that, the view model's thread, roster and access flows feed the screens, and an integer
 * step picks the conversation, access, settings or who-may-ask screen.
 */
package com.zalvazo.screens

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zalvazo.components.ScreenView
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.ChatApi
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.photos.LocalAttachmentUploader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Opens the note in My Personal Space and starts dictation in it. */
@Composable
fun PersonalDictationEntry(
    api: HouseholdsApi,
    store: ActiveHouseholdStore,
    available: Boolean = true,
    onBack: () -> Unit,
) {
    // Stays null until setup succeeds, and null selects the placeholder branch below.
    var conversation by remember { mutableStateOf<ConversationViewModel?>(null) }
    val uploading = LocalAttachmentUploader.current
    // Step 1 is access, 2 is settings and 3 is who-may-ask; 0 or any other value shows the
    // conversation.
    var step by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Back is intercepted only while a sub-screen is open and returns to step 0; at step 0 it
    // passes through to the host.
    BackHandler(enabled = step != 0) { step = 0 }
    var problem by remember { mutableStateOf<String?>(null) }
    // Keyed on available, so the setup reruns if availability changes; when unavailable, no
    // network call is made.
    LaunchedEffect(available) {
        if (!available) { problem =
            "On-device dictation is unavailable. Enable an installed speech language " +
                "in your device settings, or keep typing."
            return@LaunchedEffect
        }
        try {
            val household = api.list().firstOrNull { it.isPersonal }
            if (household == null) { problem = "My Personal Space is unavailable. Try again."; return@LaunchedEffect }
            val chatApi = ChatApi(api.client)
            // Prefer the direct thread, then any thread; otherwise open a new
            // direct thread and look it up in the refreshed list.
            val threads = chatApi.threads(household.id)
            val target = threads
                .firstOrNull { it.kind == "direct" }
                ?: threads.firstOrNull()
                ?: run {
                    val opened = chatApi.openThread(
                        household.id, "direct", title = "My Personal Space",
                        visibility = "private",
                    )
                    // Re-reads the list to get the full entry for the new id; if the id is absent,
                    // target stays null and the error below is shown.
                    chatApi.threads(household.id).firstOrNull { it.id == opened.id }
                }
            if (target == null) { problem = "Could not open My Personal Space. Try again."; return@LaunchedEffect }
            val viewModel = ConversationViewModel(
                household = household,
                initialThread = target,
                api = api,
                chat = chatApi,
                store = store,
                uploader = uploading,
            )
            // Set before the view model is published through conversation, so the flag is already
            // in place when the conversation branch first composes.
            viewModel.beginDictation = true
            conversation = viewModel
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the effect, on leaving composition or a change in
            // available, is not shown as a failure message.
            throw error
        } catch (_: Exception) { problem = "Could not open My Personal Space. Try again." }
    }
    val viewModel = conversation
    if (viewModel == null) {
        ScreenView {
            TextButton(onClick = onBack) { Text("Back") }
            Text(problem ?: "Opening My Personal Space…")
        }
        return
    }
    val thread by viewModel.thread.collectAsState()
    val roster by viewModel.roster.collectAsState()
    val access by viewModel.accessApplied.collectAsState()
    // Keyed on the view model, so load and then collectIfPending run once per instance, not on
    // every recomposition.
    LaunchedEffect(viewModel) { viewModel.load(); viewModel.collectIfPending() }
    when (step) {
        1 -> ThreadAccessScreen(
            viewModel.household, thread, roster, viewModel.assistantName, access,
            onChangeBobbyMode = { mode -> scope.launch { viewModel.setBobbyMode(mode) } },
            onChangeVisibility = { value -> scope.launch { viewModel.setVisibility(value) } },
            onOpenWhoMayAsk = { step = 3 },
            onBack = { step = 0 },
        )
        2 -> {
            // Rebuilt only when the thread id changes, so edits to the same thread keep one
            // settings model and its state.
            val settings = remember(thread.id) {
                ThreadSettingsViewModel(viewModel.household, thread, ChatApi(api.client), viewModel.assistantName)
            }
            val edited by settings.thread.collectAsState()
            // Adopt every change applied in the settings so the conversation shows it.
            LaunchedEffect(edited) { viewModel.adopt(edited) }
            // Deleting the thread leaves the whole entry through onBack instead of returning to
            // step 0.
            ThreadSettingsScreen(settings, onBack = { step = 0 }, onDeleted = onBack)
        }
        3 -> WhoMayAskScreen(
            viewModel.household, viewModel.assistantName, roster,
            onBack = { step = 0 },
        )
        else -> ConversationScreen(
            model = viewModel,
            onBack = onBack,
            onOpenAccess = { step = 1 },
            onOpenSettings = { step = 2 },
        )
    }
}
