package com.zalvazo.net

/** Provider that never authenticates. */
class NoTokenProvider : TokenProvider {
    override suspend fun accessToken(): String? = null

    /**
     * Refresh always reports failure because there is never a token to renew.
     */
    override suspend fun refresh(): Boolean = false
}
