package com.zalvazo.telemetry

import com.zalvazo.net.FeatureSet
import com.zalvazo.net.TelemetryApi
import java.util.concurrent.CancellationException

/**
 * Feature flags served by [TelemetryApi.features], keyed by wire name.
 *
 * The last known flag set is loaded from [FlagCache] on construction. An empty
 * map means [isOn] is always false until the first successful [refresh].
 *
 * [refresh] is best-effort: a fetch or decode failure keeps whatever [known]
 * already holds rather than clearing it. Only cancellation is rethrown.
 */
class FeatureFlags(
    private val api: TelemetryApi,
    private val cache: FlagCache,
) {
    /**
     * Volatile so a map assigned by refresh on one thread is seen by isOn and live on others. The
     * map is only ever replaced whole, never mutated.
     */
    @Volatile
    private var known: Map<String, Boolean> = cache.read()

    /**
     * `true` iff [feature] is currently enabled. `false` both when explicitly
     * off and when absent from the map entirely.
     */
    public fun isOn(feature: Registered): Boolean = known[feature.wire] == true

    /**
     * Every flag currently on, as [Registered] entries. Wire names with no
     * matching entry are skipped.
     */
    public fun live(): Set<Registered> =
        known
            .filterValues { it }
            .keys
            .mapNotNull { Registered.forWire(it) }
            .toSet()

    /**
     * Fetches the current flag set from the server and, on success, replaces
     * [known] (and rewrites the cache) with it. Any fetch/deserialize failure
     * is swallowed.
     */
    public suspend fun refresh() {
        val response: FeatureSet =
            try {
                api.features()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                return
            }
        val fetched =
            try {
                // Reading features is guarded separately because it can throw apart from the fetch
                // itself.
                response.features
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // Same non-fatal treatment as a transport failure above.
                return
            }
        // Memory is updated before the cache. If write throws, isOn still reflects the fetched set
        // for this process.
        known = fetched
        cache.write(fetched)
    }
}
