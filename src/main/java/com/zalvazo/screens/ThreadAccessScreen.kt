/*
 * Draws one thread's access settings as a scrolling column under a chat header: an optional
 * confirmation line, the public and private visibility rows, the assistant mode rows, a row
 * leading on to who may ask the assistant, and the thread's members. The screen keeps no state of
 * its own. Every pick goes straight to a callback, and the caller redraws the screen with a new
 * thread summary and the applied flag. Visibility is read once, through ChatApi.threadIsPrivate,
 * and that one result feeds both the radio rows and the mode rows.
 */
package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvazo.components.ChatHead
import com.zalvazo.components.DiscPerson
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.components.Legend
import com.zalvazo.components.RadioRow
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.generated.Copy
import com.zalvazo.net.ChatApi
import com.zalvazo.net.ChatThreadSummary
import com.zalvazo.net.Household
import com.zalvazo.net.Member
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.Mode
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.ZalvazoTheme
import com.zalvazo.theme.typeStyle

/**
 * A thread's access, switched in place: who can see it and how far the assistant is in it (gate 0),
 * its members, and the way on to who may ask the assistant. Each pick is applied at once by the
 * caller; [applied] says a change went through.
 */
@Composable
fun ThreadAccessScreen(
    household: Household,
    thread: ChatThreadSummary,
    roster: List<Member>,
    assistantName: String?,
    applied: Boolean,
    onChangeBobbyMode: (String) -> Unit,
    onChangeVisibility: (String) -> Unit,
    onOpenWhoMayAsk: () -> Unit,
    onBack: () -> Unit,
) {
    // Always draws in household mode, and LocalTheme is read inside it, so the colours and spacing
    // below are the household ones whatever theme surrounds this screen.
    ZalvazoTheme(Mode.HOUSEHOLD) {
        val c = LocalTheme.current
        // The rows below test this with == true and == false instead of using it as a plain
        // condition, so a visibility it cannot place counts as neither public nor private.
        val isPrivate = ChatApi.threadIsPrivate(thread.visibility)
        Column(Modifier.fillMaxSize().background(c.ground)) {
            ChatHead(Copy.ThreadAccess.title, threadTitle(thread), onBack)
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(c.space.s4.dp),
                verticalArrangement = Arrangement.spacedBy(c.space.s4.dp),
            ) {
                // The confirmation names the thread through the same threadTitle as the header, so
                // an unnamed thread reads as untitled here as well.
                if (applied) {
                    Text(
                        Copy.ThreadAccess.applied.replace("{thread}", threadTitle(thread)),
                        color = c.text2,
                        style = typeStyle(TypeStep.CAPTION),
                    )
                }
                Legend(Copy.ThreadAccess.visibilityLegend)
                // An unknown visibility selects neither row.
                RadioRow(
                    Copy.ThreadAccess.publicTitle,
                    Copy.ThreadAccess.publicHelp.replace("{household}", household.name),
                    isPrivate == false,
                ) { onChangeVisibility(ChatApi.VISIBILITY_PUBLIC) }
                // A tap only reports the wire value. The selected mark moves only once the caller
                // passes back a thread whose visibility has changed.
                RadioRow(
                    Copy.ThreadAccess.privateTitle,
                    Copy.ThreadAccess.privateHelp,
                    isPrivate == true,
                ) { onChangeVisibility(ChatApi.VISIBILITY_PRIVATE) }

                Legend(AssistantCopy.render(Copy.ThreadAccess.bobbyLegend, assistantName))
                // The mode rows are told whether the thread is private, and an unknown visibility
                // is passed to them as not private.
                ThreadModeRows(thread.bobbyMode, assistantName, isPrivate == true, onChangeBobbyMode)

                // The whole row is the tap target, and it is at least the theme's minimum hit
                // height.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = c.hitMin.dp).clickable(onClick = onOpenWhoMayAsk),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(c.space.s3.dp),
                ) {
                    // Takes all the width the chevron leaves, which keeps the chevron at the row's
                    // end.
                    Column(Modifier.weight(1f)) {
                        Text(
                            AssistantCopy.render(Copy.ThreadAccess.grantsRow, assistantName),
                            color = c.text,
                            style = typeStyle(TypeStep.BODY),
                        )
                        Text(Copy.ThreadAccess.grantsRowHelp, color = c.text3, style = typeStyle(TypeStep.CAPTION))
                    }
                    GlyphIcon(Glyph.CHEV, GlyphSize.SMALL)
                }

                Legend(Copy.ThreadAccess.membersLegend)
                DiscPerson.people(thread, roster, household.name).forEach { person ->
                    // Safe mode is the roster's flag for the member of that name.
                    val safe = roster.any { it.name?.trim() == person.name && it.safeMode == true }
                    Row(horizontalArrangement = Arrangement.spacedBy(c.space.s2.dp)) {
                        Text(person.name, color = c.text, style = typeStyle(TypeStep.BODY))
                        // The tag shows when any roster entry with that trimmed name has safeMode
                        // true, so a null safeMode counts as off.
                        if (safe) Text(Copy.ThreadAccess.safeTag, color = c.safe, style = typeStyle(TypeStep.CAPTION))
                    }
                }
            }
        }
    }
}
