/*
 * A suspending wrapper that makes one call to the aggregate model's load.
 */
package com.zalvazo.screens

internal suspend fun loadAggregates(model: AggregateViewModel) {
    model.load()
}
