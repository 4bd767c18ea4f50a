/*
 * A refresh path that makes the same no-argument load call as loadAggregates.
 */
package com.zalvazo.screens

internal suspend fun refreshAggregates(model: AggregateViewModel) {
    model.load()
}
