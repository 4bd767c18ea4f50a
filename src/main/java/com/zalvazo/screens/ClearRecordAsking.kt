/*
 * Enum with exactly two values, FORGET and LOGIN, in this order.
 */
package com.zalvazo.screens

public enum class ClearRecordAsking { FORGET, LOGIN }
