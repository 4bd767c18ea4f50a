package com.zalvazo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvazo.net.AggregateList
import com.zalvazo.net.ApiError
import com.zalvazo.net.ListsApi
import com.zalvazo.net.Method
import com.zalvazo.net.RequestTimeout
import com.zalvazo.theme.TypeStep
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * Pure list-icon logic: the fixed 16-emoji CHOICES palette, fallback
 * display, and the shared/role rule for whether an icon may change.
 */
object ListIcon {
    /** The fixed icon palette, split from one space-separated string. */
    val CHOICES: List<String> =
        "🛒 ✅ ⏰ 🎬 🧳 📚 🎁 🍳 🏠 🐶 🌱 💊 🧹 🎉 📝 📖"
            .split(" ")
            .filter(String::isNotEmpty)

    /** The fallback glyph shown when a list has no icon. */
    val FALLBACK: String = "📝"

    /** The list's icon for display — its own, or [FALLBACK] when absent/blank. */
    fun shown(icon: String?): String = if (icon.isNullOrBlank()) FALLBACK else icon

    /** True if an icon may be changed: the caller can write AND the list is not shared. */
    fun mayChange(list: AggregateList): Boolean = list.canWrite && !list.shared

    // ── single-emoji validation (codepoint based) ────────────────────────────
    //
    // Accept one keycap digit (0–9 / # / *) or one emoji element, optionally
    // suffixed with a single skin tone; reject another element's presence
    // (emoji ZWJ sequences count as one element) and text.

    private const val KEYCAP = 0x20E3
    private const val VS16 = 0xFE0F
    private const val ZWJ = 0x200D

    private fun isRegional(cp: Int): Boolean = cp in 0x1F1E6..0x1F1FF

    private fun isPictographic(cp: Int): Boolean =
        cp in 0x1F000..0x1FAFF ||
            cp in 0x2600..0x27BF ||
            cp in 0x2300..0x23FF ||
            cp in 0x2B00..0x2BFF ||
            cp in 0x2190..0x21FF ||
            cp in 0x25A0..0x25FF ||
            cp in 0x2900..0x297F ||
            cp in setOf(0x00A9, 0x00AE, 0x203C, 0x2049, 0x2122, 0x2139, 0x24C2,
                0x3030, 0x303D, 0x3297, 0x3299)

    /**
     * End index (exclusive) of one emoji element starting at [i], or null if
     * none.
     */
    private fun elementEnd(cps: IntArray, i: Int): Int? {
        if (i >= cps.size) return null
        val cp = cps[i]
        var j = i + 1
        return when {
            // regional-indicator pair (a flag)
            isRegional(cp) -> if (j < cps.size && isRegional(cps[j])) i + 2 else null
            // keycap sequence: base digit/#/* + optional VS16 + U+20E3
            cp in 0x30..0x39 || cp == 0x23 || cp == 0x2A -> {
                // VS16 is optional, so "1⃣" and "1️⃣" both pass; a bare digit has no keycap and is
                // rejected as text.
                if (j < cps.size && cps[j] == VS16) j++
                if (j < cps.size && cps[j] == KEYCAP) j + 1 else null
            }
            // a skin-tone modifier (U+1F3FB–U+1F3FF) cannot start an element
            isPictographic(cp) && (cp !in 0x1F3FB until 0x1F400) -> {
                // VS16 is taken before a skin tone, never after; a tone followed by VS16 leaves
                // the VS16 unread, so the whole string fails.
                if (j < cps.size && cps[j] == VS16) j++
                if (j < cps.size && cps[j] in 0x1F3FB until 0x1F400) j++
                // tag sequence: U+1F3F4 + tag characters + U+E007F
                if (cp == 0x1F3F4 && j < cps.size && cps[j] in 0xE0020..0xE007E) {
                    // A tag run must close with U+E007F, or the element is null.
                    while (j < cps.size && cps[j] in 0xE0020..0xE007E) j++
                    if (j < cps.size && cps[j] == 0xE007F) j + 1 else null
                } else j
            }
            else -> null
        }
    }

    /** End index of one element plus any ZWJ-joined elements, or null if malformed. */
    private fun sequenceEnd(cps: IntArray, i: Int): Int? {
        val first = elementEnd(cps, i) ?: return null
        var k = first
        while (k < cps.size && cps[k] == ZWJ) {
            // A trailing ZWJ with nothing valid after it makes the whole sequence null.
            k = elementEnd(cps, k + 1) ?: return null
        }
        return k
    }

    /** Returns the trimmed [text] if it is a single emoji element (codepoint based), else null. */
    fun single(text: String): String? {
        val trimmed = text.trim()
        // Codepoints, so a surrogate pair counts as one unit.
        val cps = trimmed.codePoints().toArray()
        // Empty or whitespace-only input ends up here.
        if (cps.isEmpty()) return null
        val end = sequenceEnd(cps, 0) ?: return null
        // Leftover codepoints mean a second element or text: "🛒🛒" ends at 1 of 2.
        return if (end == cps.size) trimmed else null
    }
}

// -- The wire -------------------------------------------------------------------------

/**
 * Set one list's icon, or clear it with null, and return the decoded answer. A body that
 * doesn't decode is reported as an [ApiError] carrying the response status.
 */
internal suspend fun ListsApi.setIcon(
    householdId: String,
    listId: String,
    icon: String?,
): ListIconAnswer {
    // The status comes back with the body even when the call fails to decode, so the error below
    // can carry it. Errors thrown by fetchBody itself pass straight through.
    val (body, status) = client.fetchBody(
        "/households/$householdId/lists/$listId",
        Method.PATCH,
        client.json.encodeToString(ListIconPatch.serializer(), ListIconPatch(icon)),
        true,
        null,
        emptyMap(),
        RequestTimeout.STANDARD,
    )
    return try {
        client.json.decodeFromString<ListIconAnswer>(body)
    } catch (e: SerializationException) {
        // Only a decode failure is turned into an ApiError here, so callers handle one error type
        // for a bad body.
        throw ApiError(status, "Something went wrong. Try again.")
    }
}

// -- The mark itself ------------------------------------------------------------------

/**
 * The icon as it stands beside a heading. `clearAndSetSemantics` drops the icon from the
 * accessibility tree, so the list announces once, by its name.
 */
@Composable
public fun ListIconMark(icon: String?, step: TypeStep = TypeStep.TITLE) {
    val shown = com.zalvazo.components.ListIcon.shown(icon)
    Text(
        shown,
        modifier = Modifier.clearAndSetSemantics { },
        color = com.zalvazo.theme.localTheme.current.text,
        style = com.zalvazo.theme.typeStyle(step),
    )
}

/**
 * The button that sets it. It is at least the hit minimum in both directions, and is
 * clickable, announced as "Change icon", only when [canEdit] is true.
 */
@Composable
public fun ListIconButton(
    icon: String?,
    canEdit: Boolean,
    onClick: () -> Unit,
) {
    val theme = com.zalvazo.theme.localTheme.current
    val modifier =
        Modifier
            .sizeIn(
                minWidth = theme.hitMin.dp,
                minHeight = theme.hitMin.dp,
            ).let {
                // Without edit rights the box has no click and no description. Because the mark
                // inside clears its own semantics, the box announces nothing.
                if (canEdit) {
                    it
                        .clickable(role = Role.Button, onClick = onClick)
                        .semantics { contentDescription = "Change icon" }
                } else {
                    it
                }
            }
    Box(modifier, contentAlignment = Alignment.Center) {
        com.zalvazo.components.ListIconMark(icon, TypeStep.DISPLAY_SM)
    }
}

// -- The picker -----------------------------------------------------------------------

/**
 * Pick one emoji, or remove the icon. A grid of preset icons with a field below for any
 * other emoji.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ListIconPicker(
    state: com.zalvazo.components.ListIconState,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val theme = com.zalvazo.theme.localTheme.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    fun save(icon: String?) {
        scope.launch {
            // The sheet closes only when set reports success. Otherwise it stays open, so the
            // picker can show state.note.
            if (state.set(icon)) {
                onSaved()
                onDismiss()
            }
        }
    }

    // Typed text and its error last only while the picker stays in composition, so they start
    // empty each time the sheet opens.
    var typed by remember { mutableStateOf("") }
    var typeError by remember { mutableStateOf("") }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = theme.ground,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = theme.space.s4.dp)
                .padding(bottom = theme.space.s6.dp),
            verticalArrangement = Arrangement.spacedBy(theme.space.s3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Choose an icon",
                color = theme.text,
                style = com.zalvazo.theme.typeStyle(TypeStep.TITLE),
            )
            Text(
                "It shows beside the list’s name for everyone who can see the list.",
                color = theme.text2,
                style = com.zalvazo.theme.typeStyle(TypeStep.BODY_SM),
            )

            // Rows of four equal-width cells, each at least the hit minimum tall.
            for (chunk in com.zalvazo.components.ListIcon.CHOICES.chunked(4)) {
                Row(horizontalArrangement = Arrangement.spacedBy(theme.space.s1.dp), verticalAlignment = Alignment.Top) {
                    for (option in chunk) {
                        // The current icon is marked by a 2 dp accent border, and every other cell
                        // by a 1 dp line border.
                        val chosen = state.icon == option
                        Box(
                            Modifier
                                .weight(1f)
                                .sizeIn(minHeight = theme.hitMin.dp)
                                .background(theme.raised, RoundedCornerShape(theme.radius.inner.dp))
                                .border(
                                    if (chosen) 2.dp else 1.dp,
                                    if (chosen) theme.accent else theme.line,
                                    RoundedCornerShape(theme.radius.inner.dp),
                                ).clickable(enabled = !state.working, role = Role.Button) { save(option) }
                                .semantics {
                                    // Each cell announces its emoji and whether it is the current
                                    // icon.
                                    contentDescription = option
                                    selected = chosen
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                option,
                                color = theme.text,
                                style = com.zalvazo.theme.typeStyle(TypeStep.DISPLAY_SM),
                            )
                        }
                    }
                }
            }

            TextField(
                label = "Any emoji",
                value = typed,
                onValueChange = { typed = it },
                hint = "Type or paste one emoji.",
            )
            if (typeError.isNotEmpty()) {
                Text(typeError, color = theme.text2, style = com.zalvazo.theme.typeStyle(TypeStep.BODY_SM))
            }
            PrimaryButton(
                "Use this emoji",
                enabled = !state.working && typed.isNotBlank(),
            ) {
                // A null from single means the text is not exactly one emoji. The error is cleared
                // before saving, so a stale message never shows beside a good save.
                com.zalvazo.components.ListIcon.single(typed)?.let {
                    typeError = ""
                    save(it)
                } ?: run { typeError = "That isn’t one emoji. Use a single emoji, with no words." }
            }
            // Remove is offered only when the list has an icon to clear.
            if (state.icon != null) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .sizeIn(minHeight = theme.hitMin.dp)
                        .clickable(enabled = !state.working, role = Role.Button) { save(null) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Remove icon",
                        color = theme.text2,
                        style = com.zalvazo.theme.typeStyle(TypeStep.BODY),
                    )
                }
            }
            // The note panel appears only while the state holds a message.
            if (state.note.isNotEmpty()) {
                NotePanel("Choose an icon", state.note)
            }
        }
    }
}

// -- One list from the drawer ---------------------------------------------------------

/**
 * Open the icon picker for one list, with its state built from that list and [api].
 */
@Composable
public fun ListIconSheet(
    list: AggregateList,
    icon: String?,
    api: ListsApi,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // Keyed on the list and the api: reopening it for another list starts from that list's
    // own state, not the last's.
    val state =
        remember(list.householdId, api, list.id) {
            // The icon argument is read only when a key changes. A new icon for the same list and
            // api does not reset this state.
            com.zalvazo.components.ListIconState(api, list.householdId, list.id, icon)
        }
    com.zalvazo.components
        .ListIconPicker(state, onDismiss, onSaved)
}
