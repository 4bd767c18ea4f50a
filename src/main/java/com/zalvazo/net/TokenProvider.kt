package com.zalvazo.net

/** Supplies and refreshes bearer tokens for authenticated requests. */
interface TokenProvider {
    /** Current access token. */
    suspend fun accessToken(): String?
    /** Forces a token refresh and reports its result. */
    suspend fun refresh(): Boolean
}
