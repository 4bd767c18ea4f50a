package com.zalvazo.telemetry

/**
 * Source of the install id: a stable, opaque per-install UUID.
 */
public interface InstallIdSource {
    /**
     * Callers may treat the result as stable across calls.
     */
    public suspend fun installId(): String
}
