package com.zalvazo.net

/** Stores and retrieves [Credentials]. */
interface CredentialStore {
    /**
     * A null result means no credentials are available to use.
     */
    suspend fun load(): Credentials?
    suspend fun save(credentials: Credentials)
    suspend fun clear()
}
