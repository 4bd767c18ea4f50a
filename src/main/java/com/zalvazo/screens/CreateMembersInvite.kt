package com.zalvazo.screens

/** Mints an invite through [MembersViewModel.createInvite]. */
suspend fun createMembersInvite(model: MembersViewModel) { model.createInvite() }
