package com.zalvazo.net

/**
 * Thrown when [TokenStore.save] cannot encrypt or persist credentials, so the
 * failure reaches the caller instead of leaving a session that exists only in
 * memory.
 */
public class TokenStoreException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
