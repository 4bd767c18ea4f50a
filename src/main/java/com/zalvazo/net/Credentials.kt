/*
 * Groups the three string values access, refresh and deviceId into one value with data-class
 * equality and copy.
 */
package com.zalvazo.net

data class Credentials(
    val access: String,
    val refresh: String,
    val deviceId: String,
)
