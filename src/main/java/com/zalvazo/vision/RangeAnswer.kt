/*
 * Defines a two-value choice, APPEND or RESTART, that carries no data.
 */
package com.zalvazo.vision

enum class RangeAnswer { APPEND, RESTART }
