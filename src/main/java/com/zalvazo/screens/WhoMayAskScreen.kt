package com.zalvazo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvazo.components.ChatHead
import com.zalvazo.components.Glyph
import com.zalvazo.components.GlyphIcon
import com.zalvazo.components.GlyphSize
import com.zalvazo.components.GrantChip
import com.zalvazo.components.Legend
import com.zalvazo.components.NoticeBand
import com.zalvazo.components.SafeTag
import com.zalvazo.components.ToolSwitchRow
import com.zalvazo.components.UnderConstructionState
import com.zalvazo.components.UnderConstructionToast
import com.zalvazo.copy.AssistantCopy
import com.zalvazo.net.Household
import com.zalvazo.net.Member
import com.zalvazo.theme.Mode
import com.zalvazo.theme.ZalvazoTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.localTheme
import com.zalvazo.theme.typeStyle

/**
 * Household tab : Who may ask. Mock administration surface.
 *
 * Three sections in gate order: the tool switches, the group-to-capability
 * matrix, then safe mode. Every control is reachable and answers with a styled
 * toast; none of them changes anything, because the server carries no
 * capability grants yet.
 */

/** A tool Zalvazo can hand the assistant, in the order Gate 1 lists them. */
private val TOOLS =
    listOf(
        Glyph.CART to "Groceries and lists",
        Glyph.CAL to "Calendar",
        Glyph.PHOTO to "Photos",
        Glyph.MAIL to "Email and text",
        Glyph.CARD to "Spending",
        Glyph.BOLT to "Devices",
    )

/** A capability that can be granted, by slug and by plain label. */
private val CAPABILITIES =
    listOf(
        "lists.write" to "Change lists",
        "photos.read" to "See photos",
        "comms.send" to "Send email and text",
        "groups.manage" to "Change groups",
    )

/** A group column and the two rules that make one of its cells fixed. */
private data class GrantGroup(
    val label: String,
    /** Creator holds every capability. */
    val structural: Boolean,
    /** Nobody in a safe-mode group can end up with manage-groups. */
    val safeMode: Boolean,
)

/** The design's group columns, in the design's order. */
private val GROUPS =
    listOf(
        GrantGroup("Creator", structural = true, safeMode = false),
        GrantGroup("Manager", structural = false, safeMode = false),
        GrantGroup("Member", structural = false, safeMode = false),
        GrantGroup("Kids", structural = false, safeMode = true),
        GrantGroup("Guest", structural = false, safeMode = false),
        GrantGroup("Viewer", structural = false, safeMode = false),
    )

@Composable
fun WhoMayAskScreen(
    household: Household,
    assistantName: String?,
    roster: List<Member>,
    onBack: () -> Unit,
) {
    // Remembered so one toast state survives recomposition; every control and the toast share it.
    val state = remember { UnderConstructionState() }

    // Colors are read inside the theme block so they come from the household theme.
    ZalvazoTheme(Mode.HOUSEHOLD) {
        val colors = localTheme.current
        // A Box so the toast can sit over the scrolling content rather than in the column flow.
        Box(Modifier.fillMaxSize().background(colors.ground)) {
            Column(Modifier.fillMaxWidth()) {
                ChatHead(title = "Who may ask", subtitle = household.name, onBack = onBack)

                // Only this body scrolls; the ChatHead above stays in place.
                Column(
                    Modifier.fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(colors.space.s4.dp),
                ) {
                    // Shown once at the top; the tool switches and open chips repeat the same text
                    // as a toast.
                    NoticeBand(NOTICE_NO_GRANTS)

                    // Gate 1 : tools the assistant may use at all.
                    Legend(
                        "Gate 1 · tools in this household",
                        Modifier.padding(top = colors.space.s5.dp, bottom = colors.space.s2.dp),
                    )
                    Text(
                        text =
                            AssistantCopy.render(
                                "Off means off for everyone, including you. {assistant} is not handed the tool at all.",
                                assistantName,
                            ),
                        modifier = Modifier.padding(bottom = colors.space.s3.dp),
                        style = typeStyle(TypeStep.CAPTION),
                        color = colors.text3,
                    )
                    Column(
                        verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
                    ) {
                        // The design's six tools, all on. The server holds no
                        // switches, so there is nothing to read these from yet.
                        TOOLS.forEach { (glyph, label) ->
                            ToolSwitchRow(
                                glyph = glyph,
                                label = label,
                                on = true,
                                onToggle = { state.say(NOTICE_NO_GRANTS) },
                            )
                        }
                    }

                    // Gate 2 : which group may ask what.
                    Legend(
                        "Gate 2 · who may ask",
                        Modifier.padding(top = colors.space.s5.dp, bottom = colors.space.s2.dp),
                    )
                    Text(
                        text = "Renaming a group changes its label here and nothing else.",
                        modifier = Modifier.padding(bottom = colors.space.s3.dp),
                        style = typeStyle(TypeStep.CAPTION),
                        color = colors.text3,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)) {
                        // Rows follow CAPABILITIES order; each slug is also the key fixedReason
                        // matches on.
                        CAPABILITIES.forEach { (slug, label) ->
                            CapabilityRow(slug, label, state)
                        }
                    }

                    // Safe mode : per member, drawn from the roster's safeMode flag.
                    Legend(
                        "Safe mode",
                        Modifier.padding(top = colors.space.s5.dp, bottom = colors.space.s2.dp),
                    )
                    SafeModeRow(roster, state)
                }
            }

            // Placed after the Column so it draws on top. It is given this BoxScope so it can
            // place itself within the Box.
            UnderConstructionToast(state)
        }
    }
}

/**
 * One capability, one row, its six group chips. Every chip answers with its
 * reason (the fixed ones) or the screen's notice; nothing here grants anything.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CapabilityRow(
    slug: String,
    label: String,
    state: UnderConstructionState,
) {
    val colors = localTheme.current
    Column(
        Modifier.fillMaxWidth()
            .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
            .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
            .padding(colors.space.s3.dp),
    ) {
        Text(label, style = typeStyle(TypeStep.LABEL), color = colors.text)
        Text(
            text = slug,
            modifier = Modifier.padding(top = 2.dp),
            style =
                typeStyle(TypeStep.CAPTION).copy(
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                ),
            color = colors.text3,
        )
        FlowRow(
            modifier = Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
            verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp),
        ) {
            // Each capability row shows every group in GROUPS order, so each row has six chips.
            GROUPS.forEach { group ->
                val reason = fixedReason(group, slug)
                // Only Creator's chips draw as granted; every other chip draws as not granted
                // whatever the cell. A chip is fixed when fixedReason returns text, so Kids is
                // fixed only on the groups.manage row.
                GrantChip(
                    label = group.label,
                    granted = group.structural,
                    fixed = reason != null,
                    onClick = { state.say(reason ?: NOTICE_NO_GRANTS) },
                )
            }
        }
    }
}

/**
 * Why a group-by-capability cell is fixed, if it is: the structural rule
 * (Creator always holds everything) or the safe-mode rule (a safe-mode group
 * can never hold manage-groups).
 */
private fun fixedReason(
    group: GrantGroup,
    slug: String,
): String? =
    when {
        // Checked first, so a group marked both structural and safe mode would give the Creator
        // reason.
        group.structural -> "Creator always holds every capability."
        // Matches the slug exactly; a renamed or new manage-groups slug would leave Kids open.
        group.safeMode && slug == "groups.manage" -> "A safe-mode group cannot manage groups."
        else -> null
    }

/**
 * Safe mode : one row for everyone flagged safe mode, named from the roster and
 * joined with commas. Its switch answers with the standard reason rather than
 * switching anything.
 */
@Composable
private fun SafeModeRow(
    members: List<Member>,
    state: UnderConstructionState,
) {
    val colors = localTheme.current
    // The flag is compared to true, so a member whose flag is null or false is left out.
    val kept = members.filter { it.safeMode == true }
    // Names are trimmed, and a null or blank name is dropped rather than shown as an empty entry.
    // For example, "Ava", "  ", null and " Ben " become "Ava, Ben".
    val names =
        kept.mapNotNull { member ->
            member.name?.trim()?.takeIf { it.isNotEmpty() }
        }.joinToString(", ")

    Row(
        Modifier.fillMaxWidth()
            .sizeIn(minHeight = colors.hitMin.dp)
            .background(colors.raised, RoundedCornerShape(colors.radius.inner.dp))
            .border(1.dp, colors.line, RoundedCornerShape(colors.radius.inner.dp))
            .padding(horizontal = colors.space.s3.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The row aligns its children to the top, so this pads the shield down 1dp to sit beside
        // the first line of text.
        Box(Modifier.padding(top = 1.dp)) {
            GlyphIcon(Glyph.SHIELD, GlyphSize.SMALL, colors.safe)
        }
        // The weight lets the text take the spare width and keeps the tag at the row's end.
        Column(Modifier.weight(1f)) {
            // Falls back to the design's "Kids" when nobody flagged has a usable name, including
            // an empty roster.
            Text(names.ifEmpty { "Kids" }, style = typeStyle(TypeStep.BODY), color = colors.text)
            Text(
                text =
                    "Set per person. Moving somebody into another group does not " +
                        "switch it off, and they cannot change it themselves.",
                modifier = Modifier.padding(top = 2.dp),
                style = typeStyle(TypeStep.CAPTION),
                color = colors.text3,
            )
        }
        // This switch answers with REASON_NO_GRANTS, not the screen notice, so its toast text
        // differs from the other controls'.
        SafeTag("On", false, Modifier.clickable { state.say(REASON_NO_GRANTS) })
    }
}

/** The notice this screen opens with; the tool switches and open chips repeat it. */
private const val NOTICE_NO_GRANTS =
    "The server carries no tool switches and no capability grants yet. " +
        "Every control on this screen is drawn from the design and changes nothing."

/** The reason the safe-mode switch gives, quoted exactly. */
private const val REASON_NO_GRANTS =
    "This control is drawn from the design and has nothing behind it on the server yet. Nothing changed."
