package com.zalvazo.screens

import com.zalvazo.net.Member

data class SafeModePerson(val member: Member, val isOn: Boolean, val isSaving: Boolean,
                          val isYou: Boolean, val isMinor: Boolean, val isSavingDate: Boolean = false) {
    /**
     * Identity uses accountId rather than personId, because personId can be null.
     */
    val id: String get() = member.accountId

    // Only members with a person id and a known safe-mode setting can be toggled.
    val isSwitchable: Boolean get() = member.personId != null && member.safeMode != null
}
