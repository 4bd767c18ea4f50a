package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * A household that has been closed. Only [id] is required; the remaining details are optional.
 */
@Serializable
public data class ClosedHousehold(
  val id: String,
  /** The close instant. */
  val closedAt: String? = null,

  /** The closer. */
  val closedBy: String? = null,

  /** Whether the household was closed with a minor. */
  val closedWithAMinor: Boolean? = null,

  /** The seat count ended at close. */
  val seatsEnded: Int? = null,

  /** The share count ended at close. */
  val sharesEnded: Int? = null,
)
