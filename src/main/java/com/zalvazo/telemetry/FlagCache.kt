package com.zalvazo.telemetry

/**
 * Persistence contract for [FeatureFlags]'s last-known flag set.
 */
public interface FlagCache {
    /** The last flag set written via [write]. */
    public fun read(): Map<String, Boolean>

    /**
     * FeatureFlags calls this only after a successful refresh, with the complete fetched set.
     */
    public fun write(features: Map<String, Boolean>): Unit
}
