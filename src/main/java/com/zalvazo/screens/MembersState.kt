package com.zalvazo.screens

import com.zalvazo.net.Member

/**
 * Members-screen presentation state.
 * - Populated holds the server-returned roster.
 */
sealed interface MembersState {
	val name: String

	data object Loading : MembersState {
		override val name = "loading"
	}

	/**
	 * load never builds this with an empty list; an empty roster becomes Empty instead.
	 */
	data class Populated(val members: List<Member>) : MembersState {
		override val name = "populated"
	}

	data object Empty : MembersState {
		override val name = "empty"
	}

	/** A failure while reading the members. */
	data class Error(val message: String) : MembersState {
		override val name = "error"
	}
}
