package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * Threads across the households in scope.
 *
 * @property households The households in scope.
 * @property truncated Whether the result was truncated.
 * @property threads The threads, each read and written through [ScopedThreadSerializer].
 */
@Serializable
public data class CombinedThreads(
  val households: List<ScopeHousehold>,
  val truncated: Boolean,
  val threads: List<@Serializable(with = ScopedThreadSerializer::class) ScopedThread>,
)
