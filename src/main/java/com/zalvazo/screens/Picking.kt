/*
 * Names which of four date or time fields is being picked.
 */
package com.zalvazo.screens

private sealed interface Picking {
    data object StartDate : Picking
    data object EndDate : Picking
    data object StartTime : Picking
    data object EndTime : Picking
}
