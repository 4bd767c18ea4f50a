/*
 * Names the states of the backup view, each with a fixed lowercase name. Only Error carries data,
 * a message.
 */
package com.zalvazo.screens

sealed interface BackupState {
    val name: String

    data object Loading : BackupState { override val name = "loading" }
    data class Error(val message: String) : BackupState { override val name = "error" }
    data object Empty : BackupState { override val name = "empty" }
    data object Populated : BackupState { override val name = "populated" }
}
