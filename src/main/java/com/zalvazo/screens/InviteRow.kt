package com.zalvazo.screens

import com.zalvazo.net.Invite

/**
 * One row in the invitation list: an [Invite] with the state it shows, the
 * groups it grants and who used it.
 */
public data class InviteRow(
    val invite: Invite,
    /** The state this row shows. */
    val state: Invite.State,
    /** The groups the invite grants, by name. */
    val groups: List<String>,
    /** Who used the link, if known. */
    val usedBy: String?,
) {
    /** Stable, for the list. */
    public val id: String get() = invite.id
}
