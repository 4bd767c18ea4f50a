package com.zalvazo.screens

/** Where a zone reading came from: the household or a device. */
enum class ZoneSource { HOUSEHOLD, DEVICE }
