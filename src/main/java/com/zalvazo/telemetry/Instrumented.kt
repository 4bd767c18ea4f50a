package com.zalvazo.telemetry

/** Everything the composition root wires, returned so a caller can keep hold of it. */
class Instrumented(
    val events: Events,
    val features: FeatureFlags,
)
